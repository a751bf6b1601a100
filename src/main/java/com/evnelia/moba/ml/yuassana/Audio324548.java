/*
 * Lists the tracks of an audio playlist in a RecyclerView, plays them through a bound AudioService
 * and manages their downloads through AudioCacheService. Playlists come from
 * Audio324548_PlaylistManager, which is started with load, expand or save intents and shares a
 * static current playlist; its broadcasts reach PlaylistManagerReceiver, which adopts the list,
 * syncs it into the service and rebuilds the adapter. Playback changes arrive through
 * AudioServiceReceiver and through a progress runnable that reposts itself each second while
 * playing. Shuffle and repeat modes persist in a named preferences file. onStart binds the service
 * and registers the receivers, and onStop undoes both.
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
 * The activity is itself the click listener for the player buttons and the item-click and
 * context-menu listener of PlaylistAdapter; refreshPlaylistAdapter constructs the adapter passing
 * this instance three times.
 */
public class Audio324548 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so one helper serves every instance; only isParentReachable uses it, passing this
     * activity and the "material" argument.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Set only by onToolbarSwatchReady when the swatch is not -1, and then used as the background
     * color of the music controls bar.
     */
    private int toolbarColor;
    /**
     * The value -1 means not yet resolved: onCreate replaces it with AppInfo.getAccentColor, and
     * both share paths pass it to AppInfo.getAppName when they build the fallback text.
     */
    int themeColor = -1;
    /**
     * Mirrors the last text given to setTrackTitle, even when no title view exists.
     * refreshPlayerUi and the Stopped and now-playing handlers compare it with the no_track
     * string, and it survives recreation under the StatusText key.
     */
    private String statusText;


    // lista
    protected LinearLayoutManager layoutManager;
    /**
     * Set in onCreate and then read without null checks by playTrack, refreshPlayerUi, onClick,
     * onContextItemSelected and AudioServiceReceiver, so none of these may run before onCreate has
     * found the recycler.
     */
    protected RecyclerView recyclerView;

    // receiver
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Like audioServiceReceiver above and playlistReceiver below, this receiver is registered in
     * onStart only while its field is null, and is unregistered and nulled in onStop. The null
     * field therefore marks it as not registered and prevents a second registration.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate. All three receivers go through this local manager, so they only see
     * broadcasts sent through LocalBroadcastManager inside the app's own process.
     */
    private LocalBroadcastManager broadcastManager;

    // další
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode above, holds a ringtone request (type 1 ringtone, 2
     * notification, 3 alarm) and its track index while a permission dialog or the write-settings
     * screen is open. The value -1 in either means nothing is pending, and the outcome paths reset
     * both to -1.
     */
    private int pendingTrackIndex = -1;
    /**
     * The options menu's refresh entry, kept so that its action view can be expanded and collapsed
     * as a busy indicator. It is null before the menu exists and when needsRefresh caused the
     * entry to be removed.
     */
    private MenuItem refreshItem;
    /**
     * In this class it is only cleared, by the cache connection's disconnect and by
     * clearPlaybackListener.
     */
    private CacheSession playbackListener;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * When true, track 0 is played as soon as both the service and a playlist are available.
     * onCreate resets it to false, and both autoplay paths clear it after use.
     */
    private boolean pendingAutoPlay;
    /**
     * Chooses the playlist source. True means the playlist is loaded or expanded through the
     * manager and saved on stop; false means onCreate builds it directly from the resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * Set when the framework asks the activity to retain state across a configuration change, and
     * cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Requests that the refresh animation start once the refresh menu item exists.
     * startRefreshAnimation sets it when no item is available yet, and onCreateOptionsMenu acts on
     * it.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh entry. It follows playlistExpandable and is
     * restored from saved state.
     */
    private boolean needsRefresh;
    /**
     * The activity's working playlist. It is replaced by the manager's current playlist on load
     * and expand broadcasts, and by the service's own object in onServiceConnected when both
     * describe the same list, so it can be shared with the service.
     */
    private Playlist playlist;
    /**
     * Created on first use by showToast and reused afterwards.
     */
    private Toast toast = null;

    /**
     * True from the moment the info dialog is requested until its OK button or a cancel clears it.
     * It is saved so that a recreated activity shows the dialog again, and it changes the playlist
     * age limit in onCreate.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog's description. It is captured in onSaveInstanceState, reset
     * to 0 for newly shown info, and applied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the texts the info dialog shows. fillTrackInfo writes them,
     * onPrepareDialog hides each section whose string is null or empty, and onSaveInstanceState
     * keeps them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; it is non-null while the progress dialog's task runs.
     * It is saved as a parcelable, so onCreate treats a restored fetch like an open info dialog.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task. It is cancelled with interruption allowed when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Content view of dialog 2. It is inflated in onCreateDialog, filled in onPrepareDialog, and
     * read in onSaveInstanceState for the scroll offset.
     */
    private View trackInfoView;

    /**
     * URI that isNewHtml compares against. In this class it is only restored from and saved under
     * the LastBad7Html key. Being volatile, a write to it from one thread is visible to reads on
     * other threads.
     */
    volatile String lastBadHtml;
    /**
     * Tint for active controls; inactiveColor below tints the mode indicators when a mode is off.
     * Both start equal, and applyThemeColors recomputes them from the toolbar theme or from the
     * swatch title color.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    private static boolean enabled = true;

    // ovládací prvky přehrávače
    private SeekBar seekBar;
    /**
     * The player views are looked up lazily with findViewById and then cached. onStop clears
     * titleView and seekBar, and playTrack clears titleView, so those are found again on their
     * next use.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // media cache služba a vazba na servis
    private AudioCacheService cacheService;
    /**
     * Set by the cache service connection. While cacheService is null, the context-menu download
     * and delete actions fall back to starting AudioCacheService with an intent.
     */
    private boolean cacheBound;

    // media služba a vazba na servis
    private AudioService audioService;
    /**
     * serviceBound becomes true when the connection arrives, and false on disconnect or in onStop.
     * serviceBinding stays true from bindService until onStop, so onStart binds only when neither
     * flag is set, and onStop unbinds when either one is.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Feature switches for the context menu's ringtone, notification, alarm and share entries;
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true, the share entry is pinned to the toolbar with an icon; when false, it is removed
     * from the options menu.
     */
    private boolean shareInToolbar = true;

    /**
     * Current phase of the pause blink: each tick shows the time when this is true and hides it
     * when false, then flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Created together with the activity, so it posts to the thread that constructed it.
     * showTrackInfo and onPrepareDialog use it to post their dialog work.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    // synchronizace odkazů v aktuálním playlistu s odkazy ve stahovací službě
    private CacheSyncTask cacheSyncTask;
    /**
     * cacheSyncTask above is cancelled and dropped in onStop. autoPlayTrack is the track index
     * from the launching intent's AutoPlayTrack extra, with -1 for none. The first code path that
     * can act on it resets it to -1, so it is used at most once.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        // On connect, the service is taken from the binder and the UI is refreshed. The local and
        // service playlists are then reconciled before any pending autoplay, so that playTrack
        // works on the reconciled list.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The null checks that follow allow for serviceRef.get() returning no service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();
            // A connection to a service that is already paused on this playlist restarts the
            // blinking time display.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service holds a non-empty list describing the same playlist: the activity
                // adopts the service's object, so both share one current index and state. The
                // service has no list or an empty one: it receives the local playlist. The service
                // holds a different non-empty list: that list is left in place.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit track from the launching intent takes priority over
                // pendingAutoPlay's track 0. Both flags are cleared, so the play happens only
                // once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here; audioService keeps its last reference until
            // onDestroy nulls it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Calls switchFile before loadCache, each with a fixed file name for this screen.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.loadCache("Audio324548_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Disconnect leaves cacheService pointing at the old service object; only the flag and
            // playbackListener are reset.
            cacheBound = false;
            playbackListener = null;
        }
    };

    // střídavě zobrazuje a skrývá aktuální čas při pozastavení
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Tick body for BlinkTimer: it toggles the current-time view between visible and
        // invisible. stopBlinking and onStop force the view visible again, so stopping the blink
        // does not leave the time hidden.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // každou sekundu aktualizuje pozici přehrávání
    private Runnable progressRunnable = new Runnable() {
        // Moves the seek bar and time label to the service position. A position of -1 is passed to
        // the bar as is, which ProgressBar clamps to its minimum, and the label shows 0:00. The
        // runnable reposts itself after 1000 ms only while the service is playing, so the chain
        // ends by itself once playback pauses or stops; refreshPlayerUi starts it.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio324548.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Package-visible static helpers that let other code holding an Audio324548 reset or call its
     * private members. Each clear or reset helper stores its value and returns that same value.
     */
    static int clearAutoPlayTrack(Audio324548 audio) {
        audio.autoPlayTrack = -1;
        return -1;
    }

    static boolean clearPendingAutoPlay(Audio324548 audio) {
        audio.pendingAutoPlay = false;
        return false;
    }

    static CacheSession clearPlaybackListener(Audio324548 audio) {
        audio.playbackListener = null;
        return null;
    }

    static void fillTrackInfo(Audio324548 audio, AudioItem item, TrackMetadata metadata) {
        audio.fillTrackInfo(item, metadata);
    }

    static boolean access$2800() {
        return true;
    }

    static boolean isCachedFileAvailable(Audio324548 audio, String path) {
        return audio.isCachedFileAvailable(path);
    }

    static String formatTime(int time) {
        return TimeFormatter.format(time);
    }

    static void showTrackInfo(Audio324548 audio, AudioItem item, TrackMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    static void syncServicePlaylist(Audio324548 audio, Playlist newPlaylist) {
        audio.syncServicePlaylist(newPlaylist);
    }

    static boolean access$3600() {
        return false;
    }

    static boolean access$4000() {
        return true;
    }

    static boolean access$4400() {
        return false;
    }

    static int clearPendingRequestCode(Audio324548 audio) {
        audio.pendingRequestCode = -1;
        return -1;
    }

    static int clearPendingTrackIndex(Audio324548 audio) {
        audio.pendingTrackIndex = -1;
        return -1;
    }

    static int resetTrackInfoScrollY(Audio324548 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearTrackInfoItem(Audio324548 audio) {
        audio.trackInfoItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Audio324548 audio) {
        audio.trackInfoTask = null;
        return null;
    }

    static void resetSeekBar(Audio324548 audio) {
        audio.resetSeekBar();
    }

    static void startBlinking(Audio324548 audio) {
        audio.startBlinking();
    }

    static void updateModeIndicators(Audio324548 audio) {
        audio.updateModeIndicators();
    }

    /**
     * Builds the share text: the title, then in parentheses whichever of album, artist and year
     * are non-empty, in that order and comma-separated. Example: title Song, no album, artist Ann
     * and year 1999 give Song (Ann, 1999). The result is wrapped in the listening_to string, also
     * for a null item, where the inserted text is empty.
     */
    private String describeItem(AudioItem item) {
        String status = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    status = title + " (";
                    if (hasAlbum) {
                        status += album;
                        if (hasArtist) {
                            status += ", " + artist;
                        }
                        if (hasYear) {
                            status += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            status += artist;
                            if (hasYear) {
                                status += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                status += year;
                            }
                        }
                    }
                    status += ")";
                } else {
                    status = title;
                }
                // Remote items append their URI. The status is non-empty here because a title
                // exists, so a space separates the URI from it.
                if (item.isRemote()) {
                    if (status.length() > 0) {
                        status += " ";
                    }
                    status += item.uri;
                }
            } else {
                // Without a title, the URI is used alone, even for a remote item. A missing or
                // empty URI leaves the status empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    status = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, status);
    }

    /**
     * Nastaví vyzváněn, vyzvánění notifikace nebo vyzvánění buzení
     *
     * @params type
     * @params trackIndex
     */
    private void setRingtoneWithPermission(int type, final int trackIndex) {
        // The type (1 ringtone, 2 notification, 3 alarm) doubles as the permission request code,
        // so onRequestPermissionsResult can map the answer back to a sound kind. The type and
        // index are stored first because the answer arrives in a later callback. When storage
        // permission is already granted, the ringtone service starts at once.
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When the system asks for a rationale, the request is made only after the user
            // confirms the dialog; otherwise the system prompt appears directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingRequestCode, which equals type
                                        // unless another request replaced it while the dialog was
                                        // open.
                                        ActivityCompat.requestPermissions(Audio324548.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Declining or dismissing drops the pending request, so
                                        // onActivityResult and later callbacks find nothing to
                                        // resume.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Maps the request type to the RingtoneManager constant. An unknown type starts
            // nothing but still clears the pending values below.
            switch (type) {
                case 1:
                    startRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Načte playlist s daného souboru.
     *
     * @param maxAge
     */
    private void loadPlaylist(long maxAge) {
        // Asks the playlist manager service to read the saved playlist file, with maxAge in
        // milliseconds limiting how old that file may be. The outcome arrives as a PLAYLIST_LOADED
        // or PLAYLIST_NOT_LOADED broadcast, and the latter triggers expandPlaylist. Callers pass
        // 86400000, which is 24 × 60 × 60 × 1000 or one day, except that onCreate passes 0 while
        // track info is shown or being restored.
        Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio324548.PlaylistManager.action.LOAD", null, this,
                Audio324548_PlaylistManager.class);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", "Audio324548_playlist.json");
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Naplní informace o stopě z dané položky a metadat streamu.
     *
     * @param item
     * @param metadata
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        // Metadata is used only when it is not the shared TrackMetadata.empty() instance, compared
        // by reference. A non-empty stream title is then appended below the item title after two
        // line separators. The status block lists online state, current and unique listeners,
        // peak, maximum and bitrate, one per line. Artist, album and year are always blanked, so
        // those dialog sections stay hidden.
        String newTrackInfoShoutcast;
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getStreamTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getStreamTitle()
                    : item.title;
            newTrackInfoShoutcast = getString(metadata.online != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline) +
                    lineSeparator +
                    getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners),
                            Integer.valueOf(metadata.uniqueListeners)) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + lineSeparator +
                    getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + lineSeparator +
                    getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
        } else {
            trackInfoTitle = item.title;
            newTrackInfoShoutcast = "";
        }
        trackInfoShoutcast = newTrackInfoShoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ukáže informace o aktuální stopě.
     *
     * @param item
     * @param metadata
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Clears the fetch state at once, then posts the dialog switch to the handler. The posted
        // work removes progress dialog 3, refills the fields and resets the scroll.
        // showingTrackInfo is set before showDialog(2) because onPrepareDialog leaves the view
        // empty without it.
        trackInfoTask = null;
        trackInfoItem = null;
        Handler handler = this.handler;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Aktualizuje zobrazení indikátoru míchání podle daného režimu.
     *
     * @params mode
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SEQUENTIAL and any other value reset the drawable and use the inactive tint. SHUFFLE
        // keeps the current drawable and only switches to the active tint.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Nastaví režim míchání.
     *
     * @params mode
     * @params message
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Applies the mode to the local playlist and to the service's playlist, which can be the
        // same object after onServiceConnected adopted it. The service list is shuffled only when
        // hasSameOrder reports that it differs from the local one, so a list already in step with
        // the local order is not reshuffled. The mode is then shown, saved under PLAYLIST_MODE
        // with a synchronous commit, and announced when a message is given.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean changeShuffle = true;
                if (playlist != null) {
                    if (serviceList.hasSameOrder(playlist)) {
                        changeShuffle = false;
                    }
                }
                if (changeShuffle) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Aktualizuje indikátor opakování zobrazovaný v hlavním zobrazení podle daného režimu opakování.
     *
     * @param mode režim opakování
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // ONE_TRACK gets the repeat-one drawable and ALL_TRACKS the plain repeat drawable; both
        // end with the active tint. OFF and any other value use the plain drawable with the
        // inactive tint.
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * nastaví režim opakování
     *
     * @param mode  režim opakování
     * @param message zobrazená zpráva
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Pushes the mode to the service and to the local playlist separately, since they may be
        // different objects. It then updates the indicator and saves the mode under REPEAT_MODE,
        // which savedRepeatMode reads back.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Ukáže potvrzovací dialog.
     *
     * @param message zpráva dialogu
     * @param onClickListener objekt pro obsluhu událostí stisku okna
     * @param onCancelListener posluchač Objekt pro obsluhu událostí zrušení dialogu
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one click listener, so callers tell them apart by the which argument
        // (BUTTON_POSITIVE or BUTTON_NEGATIVE). Dismissing the dialog with back goes to the cancel
        // listener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Aktualizuje tlačítka přehrávání a pauzy.
     *
     * @params updateNeeded
     */
    private void updatePlayPauseButtons(boolean updateNeeded) {
        // Of the two buttons, pause shows only when the caller reports playing and the service
        // plays this playlist; otherwise play shows. Example: the service is playing another
        // playlist, so passing true still shows play.
        boolean studioMode = updateNeeded && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (studioMode) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (studioMode) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Vrátí hodnotu, zda je soubor v mezipaměti dostupný.
     *
     * @param path cesta souboru v mezipaměti
     */
    private boolean isCachedFileAvailable(String path) {
        // Returns false without a cache service or for a null or empty path. Otherwise the service
        // maps the name to a path, and the file's existence on disk decides. This touches storage,
        // and CacheSyncTask calls it off the UI thread.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getItemPath(path)).exists();
    }

    /**
     * Vrátí hodnotu, pokud je daná adresa URL jinou než posledně načtená adresa URL.
     *
     * @param url Kontrolovaná adresa URL.
     * @return Vrací hodnotu true, pokud je adresa URL jiná. V opačném případě hodnota false,
     * pokud je adresa URL stejná nebo nezadaná.
     */
    private boolean isNewHtml(String url) {
        // True only for a non-null URL that differs from lastBadHtml. onPrepareDialog starts a
        // metadata download for a live stream only when this is true.
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Nastaví vyzvánění, vyzváněn notifikace nebo vyzvánění buzení.
     * Dialogové okno je zobrazeno pro možnost povolení zápisu
     * systémových nastavení.
     *
     * @params type
     * @params trackIndex
     */
    private void setRingtoneWithWriteSettings(int type, int trackIndex) {
        // Used when the app may not write system settings. After confirmation it opens the system
        // settings screen for this package with request code 50. onActivityResult then resumes
        // with setRingtoneWithPermission, using the stored type and index.
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.evnelia.moba.ml.yuassana"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Synchronizuje daný playlist se službou přehrávání.
     *
     * @param newPlaylist nový playlist
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service while keeping the service on the track it plays.
        // Without a service playlist, the new list is handed over as is. When the service list
        // matches the current local playlist, no index work is done. When it matches neither that
        // nor newPlaylist, the method returns and the service is left untouched. Otherwise the
        // current index is remapped into newPlaylist, and the playback state is copied before the
        // hand-over.
        if (audioService != null && newPlaylist != null) {
            Playlist playerPlaylist = audioService.getPlaylist();
            if (playerPlaylist != null) {
                Playlist.checkState();
                if (!playerPlaylist.matches(playlist)) {
                    if (!playerPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentTrackIndex = playerPlaylist.getCurrentIndex();
                    // The stored index is trusted only if the new list has the item the service is
                    // playing at it; otherwise the item is looked up in the new list, first by item
                    // and then by URI.
                    if (currentTrackIndex == -1 ||
                            !AudioItem.areSame(newPlaylist.getItem(currentTrackIndex),
                                    audioService.getCurrentItem())) {
                        // Example: the service plays X at index 3, but item 3 of the new list is
                        // Y. X is then looked up with indexOf and, failing that, by URI; if it is
                        // found at 5, then 5 becomes the new current index.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrackIndex = newPlaylist.indexOf(currentItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Objekt pro zobrazení zpráv typu tost
     *
     * @param message Zpráva
     */
    private void showToast(String message) {
        // Null or empty messages are ignored. A single Toast is reused, so each new message
        // replaces the text of the previous one.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Nastaví u některých prvků uživatelského rozhraní barvy podle dané barvy
     *
     * @param themeTitle barva prvků, nebo -1 pro barvu z motivu
     */
    private void applyThemeColors(int themeTitle) {
        // A value of -1 takes the active color from the text color of the theme named by the
        // toolbar_theme attribute, and keeps the previous value when that attribute is missing.
        // Any other value is used directly. The inactive color is the theme's secondary color
        // derived from the active one, or the active color itself when the attribute is missing.
        if (themeTitle == -1) {
            // Pokud existuje dané téma toolbar_theme atribut, získá vzorek barev z atributu
            int styleResourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (styleResourceId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, styleResourceId));
            }
        } else {
            activeColor = themeTitle;
        }
        inactiveColor = activeColor;
        int styleResourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (styleResourceId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, styleResourceId), activeColor);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // The mode indicators start with the inactive tint here; updateShuffleIndicator and
        // updateRepeatIndicator retint them for enabled modes.
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * Spustí skutečnou ringtone servis
     * @param trackIndex Index stopy
     * @param type typ ringtónu
     */
    private void startRingtoneService(int trackIndex, int type) {
        // ověří dostupnost externího úložiště
        String state = Environment.getExternalStorageState();
        // The checks run in order, and each failure ends with a long toast: external storage
        // mounted, a playlist present, a valid index with an item, a non-live source, and, for
        // TYPE_RINGTONE only, a device with telephony. Only after all of them is
        // SetRingtoneService started with the item, the playlist folder and the RingtoneManager
        // type.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            // ringtoneTypeName throws for any type other than the three RingtoneManager constants,
            // which are the only values this class passes here.
            Toast.makeText(Audio324548.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        } else {
            AudioItem selectedItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    selectedItem = playlist.getItem(trackIndex);
                }
                if (selectedItem != null) {

                    // nelze umístit zdroje živého streamu na cestu k vyzvánění
                    if (selectedItem.source.isLive()) {
                        Toast.makeText(Audio324548.this,
                                getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        boolean hasPhone = hasTelephony();
                        if (!hasPhone && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Audio324548.this,
                                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(Audio324548.this, SetRingtoneService.class);
                            intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(Audio324548.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio324548.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Zobrazí celkový čas.
     *
     * @param time Celkový čas
     */
    private void setTotalTime(String time) {
        // Looks the view up on first use and caches it; the method does nothing when the layout
        // lacks the view.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Nastaví stopu na daném indexu jako aktuální stopu v aktuálním playlistu a spustí ji.
     *
     * @param index Index stopy
     */
    private void playTrack(int index) {
        // The index is applied to the local playlist first, then used to fetch the adapter's item
        // at the same position, so it is an adapter row. Without an item or a service, nothing
        // starts. Starting the service with its play action and the index keeps it running beyond
        // the binding. If the service is not bound, it is bound with the same intent and
        // onServiceConnected refreshes the UI; otherwise the UI refreshes now.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapterNew = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapterNew != null) {
            item = (AudioItem) adapterNew.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                // force AudioService to start if not already started
                String action = audioService.getPlayAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", index);
                startService(intent);
                // Dropping the cached title view makes the next setTrackTitle look it up again.
                titleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * Zobrazí aktuální čas.
     *
     * @param time Aktuální čas
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Akce stavu událostí.
     *
     * @return akce změny stavu
     */
    private static String eventAction() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Vrátí název daného typu vyzvánění.
     *
     * @param type  typ vyzváněn
     * @return Název vyzváněn
     */
    private String ringtoneTypeName(int type) {
        // Maps a RingtoneManager type to the string resource of its display name; any other value
        // throws IllegalArgumentException.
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
     * Nastaví text zobrazovaný v názvu přehrávané stopy.
     *
     * @param title Název stopy
     */
    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so later comparisons with no_track
        // see the intended title.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Odešle žádost službě PlaylistManager o rozšíření playlistu z konfiguračních zdrojů.
     */
    private void expandPlaylist() {
        // Builds a playlist from an expander that carries the saved shuffle and repeat modes and
        // this class name as id. The playlist is published through the manager's static setter
        // before the service starts. The intent names the four resource arrays to expand from and
        // asks for the result to be saved to the playlist file. The result arrives as
        // PLAYLIST_EXPANDED, or as an ERROR with ERROR_EXPANDING status; either one stops the
        // refresh animation started here.
        Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio324548.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio324548_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio324548/playlist_771580_688754_324548";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = savedShuffleMode();
        expander.repeatMode = savedRepeatMode();
        expander.id = getClass().getName();
        Audio324548_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio324548_track_files);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio324548_track_titles);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio324548_track_descriptions);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio324548_track_types);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", "Audio324548_playlist.json");
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Nastaví novou reprezentaci nebo data v adaptéru.
     */
    private void refreshPlaylistAdapter() {
        // Creates the adapter on the first call; afterwards it only swaps in the current playlist.
        // It then scrolls to the row that savePlaybackState stored under listIndex. With both a
        // playlist and a service present, it consumes the autoplay request: autoPlayTrack first,
        // otherwise pendingAutoPlay's track 0.
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapterOld = recyclerView.getAdapter();
        if (adapterOld == null) {
            adapterOld = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio324548);
            recyclerView.setAdapter(adapterOld);
        } else {
            PlaylistAdapter adapterNew = (PlaylistAdapter) adapterOld;
            if (adapterNew != null) {
                adapterNew.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Playback starts only when the service is stopped, or paused on a different
                // playlist, so a playing service is not interrupted. Example: autoPlayTrack is 2
                // while the service is paused on this playlist; nothing plays, and autoPlayTrack
                // is still reset to -1.
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean startPlayback = audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist);
                if (startPlayback) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without any autoplay request the method stops here, and pendingAutoPlay is
                // already false.
                if (!pendingAutoPlay) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean startPlayback = audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist);
                if (startPlayback) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Objekt pro perzistenci vlastností
     */
    private SharedPreferences getModePreferences() {
        // A named file, separate from the per-activity preferences that hold the list position.
        // setShuffleMode and setRepeatMode write the modes here, and the saved-mode getters read
        // them.
        return getSharedPreferences("com.evnelia.moba.ml.yuassana.AudioActivity",
                AndromoActivity.MODE_PRIVATE);
    }

    /**
     * Vrátí uložený režim opakování nebo režim bez opakování.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        // Reads REPEAT_MODE, defaulting to OFF when the key is absent; valueOf throws
        // IllegalArgumentException for a stored name that is not a RepeatMode constant. The
        // playlist, service and OFF fallbacks apply only when the preferences object is null.
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            String currentName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(currentName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Vrátí uložený režim míchání nebo sekvenční režim.
     */
    private Playlist.ShuffleMode savedShuffleMode() {
        // Same scheme as savedRepeatMode, applied to PLAYLIST_MODE with SEQUENTIAL as the default.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            String currentName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(currentName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Uloží pozici seznamu a stav přehrávání.
     */
    private void savePlaybackState() {
        // Stores the first fully visible row, or 0 when none is (NO_POSITION), plus the playlist's
        // playback state name and current index, in the activity's private preferences. Nothing is
        // written before layoutManager exists, and refreshPlaylistAdapter reads listIndex back.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Vrátí hodnotu true, pokud je v chodu aktuální playlist.
     * Vrací hodnotu false, pokud neběží žádný playlist
     * nebo paylist je jiný než aktuální playlist.
     *
     * @return boolean Boolean
     */
    private boolean isPlayingCurrentPlaylist() {
        // Compares playlists only, not playback state. It stays true while the service is paused
        // or stopped on a list that isSameAs the local one, so callers add their own state checks.
        return (audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Vrátí hodnotu, pokud existuje oprávnění pro zápis nastavení.
     *
     * @return boolean Boolean
     */
    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23), writing settings needs no runtime grant, so the answer is
        // true there.
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    /**
     * Vrátí hodnotu true, pokud zařízení podporuje telefonní hovory.
     * Vrátí hodnotu false, pokud zařízení "Wi-Fi only".
     *
     * @return  boolean Boolean
     */
    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE marks a device
        // without one, which hides the ringtone menu entry and blocks setting a ringtone.
        boolean hasPhone = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhone = false;
            }
        }
        return hasPhone;
    }

    /**
     * When the refresh item exists, its action view is expanded now. Otherwise progressWhenReady
     * records the request, and onCreateOptionsMenu starts the animation once the item exists.
     */
    private void startRefreshAnimation() {
        boolean startWhenReady = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startWhenReady = false;
        }
        progressWhenReady = startWhenReady;
    }

    /**
     * Vynuluje ukazatel průběhu a aktuální čas.
     */
    private void resetSeekBar() {
        // Looks the bar up again when onStop has cleared it, then sets the bar to 0 and the time
        // label to 0:00.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Also clears the deferred request, so a menu created later does not start the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Aktualizuje grafické uživatelské rozhraní přehrávače tak, aby odpovídalo stavu přehrávače.
     */
    private void refreshPlayerUi() {
        // The seek bar is looked up afresh on every call. When the service plays this playlist and
        // has a track, the bar gets the duration and position, a position or duration of -1 shows
        // 0:00, and the progress runnable is posted while playing. Otherwise every control is
        // reset, blinking stops and the list is redrawn.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean enable = false;
            if (audioService != null && isPlayingCurrentPlaylist()) {
                enable = true;
            }
            if (enable) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title view is
                    // cached, no title was set, or the title is the no_track placeholder, so other
                    // shown texts stay.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    String posString = "0:00";
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        posString = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(posString);

                    String totalString = "0:00";
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        totalString = TimeFormatter.format(duration);
                    }
                    setTotalTime(totalString);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A drag by the user seeks the service only when it plays this playlist, while the
                // time label follows the thumb either way. Progress changes made by code are
                // ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                        // Ignorován
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                        // Ignorován
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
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
     * Uloží aktuální playlist pomocí služby PlaylistManager.
     */
    private void savePlaylist() {
        // Publishes the local playlist through the manager's static setter before starting the
        // save, because the intent carries only the file name.
        Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio324548.PlaylistManager.action.SAVE", null,
                this, Audio324548_PlaylistManager.class);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME",
                "Audio324548_playlist.json");
        Audio324548_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Spustí blikající text.
     */
    private void startBlinking() {
        // BlinkTimer drives the blinker runnable; the Paused state, onServiceConnected and the
        // load broadcast start it.
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Zastaví blikající text.
     */
    private void stopBlinking() {
        // Leaves the time visible after stopping, so a pause blink does not end with the time
        // hidden. It does nothing before currentTimeView has been found.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Aktualizuje indikátory míchání a opakování podle uložených režimů.
     */
    private void updateModeIndicators() {
        // The indicators follow the saved modes rather than the playlist fields, so they match
        // what setShuffleMode and setRepeatMode saved last.
        updateShuffleIndicator(savedShuffleMode());
        updateRepeatIndicator(savedRepeatMode());
    }

    /**
     * Reaguje na výběr stopy.
     *
     * @params index Index přehráváné stopy
     */
    @Override
    public final void onItemClick(int index) {
        // Negative positions from the adapter are ignored; any other index goes straight to
        // playTrack.
        if (index < 0) {
            return;
        }
        playTrack(index);
        String title = eventAction();
        String category = getActivityTitleForAnalytics();
    }

    /**
     * Vytvoří kontextové menu pro danou stopu.
     *
     * @params menu
     * @params index
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // The menu group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
        // share), and the item id carries the track index; onContextItemSelected decodes both.
        // Entries are added only for a valid index. The info entry also needs an item, and the
        // ringtone entry also needs telephony.
        if(playlist!=null&&playlist.isValidIndex(index)){AudioItem full=playlist.getItem(index);if(full!=null){menu.setHeaderTitle(full.title);menu.add(6,index,0,R.string.audio_context_menu_track_info);}else{menu.setHeaderTitle(R.string.audio_context_menu_title);}
        if(ringtoneEnabled&&hasTelephony()){menu.add(1,index,0,R.string.audio_context_menu_ringtone);}
        if(notificationEnabled){menu.add(2,index,0,
        R.string.audio_context_menu_notification_sound);}
        if(alarmEnabled){menu.add(3,index,0,R.string.audio_context_menu_alarm_sound);}
        if(shareEnabled){menu.add(4,index,0,R.string.audio_context_menu_share);}
    }
}
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio324548_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 50 is the write-settings screen opened by setRingtoneWithWriteSettings. The
        // permission is checked again instead of relying on resultCode. If it is granted and a
        // request is pending, the flow continues to the storage permission step; otherwise the
        // request is dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Play hands the local playlist to the service and starts it with the playlist's current
        // index and player type 0; pause and stop send their service actions. Prev and next
        // control the service only when it plays this playlist; otherwise they just move the local
        // cursor and redraw the list.
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    // force AudioService to start if not already started
                    String action = audioService.getPlayAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        // Without a playlist the index stays 0.
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", index);
                    intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    String title = eventAction();
                    String category = getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    String action = audioService.getPauseAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    String action = audioService.getRewindAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio324548.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    String action = audioService.getSkipAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio324548.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The toggle reads the saved mode rather than the playlist's, so it flips whatever
                // was saved last.
                Playlist.ShuffleMode mode = savedShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = savedRepeatMode();
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // for each step.
                switch (mode) {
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
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index and the group id is the action. Group 6 opens the
        // progress dialog for track info, groups 1 to 3 set a sound, group 4 shares, and groups 11
        // to 19 handle downloads and playback of the row. Both break outer and the plain breaks
        // end in return true; only unknown groups and an id of -1 reach the superclass.
        int index = item.getItemId();
        if (index != -1) {
            AudioItem full = null;
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent share = null;
                boolean clearActivity = false;
                outer:
                switch (groupId) {
                    case 1:
                        if (ringtoneEnabled) {
                            // canWriteSettings chooses between the direct permission path and the
                            // settings screen; either way the item counts as handled.
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(1, index);
                                return true;
                            }
                            setRingtoneWithWriteSettings(1, index);
                            return true;
                        }
                        break;

                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(2, index);
                                return true;
                            }
                            setRingtoneWithWriteSettings(2, index);
                            return true;
                        }
                        break;

                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(3, index);
                                return true;
                            }
                            setRingtoneWithWriteSettings(3, index);
                            return true;
                        }
                        break;

                    case 4:
                        if (shareEnabled) {
                            if (playlist != null) {
                                full = playlist.getItem(index);
                                if (full != null) {
                                    String status = describeItem(full);
                                    if (status.length() == 0) {
                                        status = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                                    }
                                    share = new Intent(Intent.ACTION_SEND);
                                    share.setType("text/plain");
                                    share.putExtra(Intent.EXTRA_TEXT, status);
                                } else {
                                    Toast.makeText(Audio324548.this,
                                            R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(Audio324548.this,
                                        R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show();
                            }
                            if (share != null) {
                                startActivity(share);
                                return true;
                            }
                        }
                        break;

                    default:
                        switch (groupId) {
                            case 11: {
                                if (playlist != null) {
                                    full = playlist.getItem(index);
                                    if (full != null && full.isDownloadable() && !full.source.isLive()) {
                                        // The two request codes from IdGenerator keep the download
                                        // and playlist-load PendingIntents apart. PendingIntents
                                        // whose intents differ only in their extras would
                                        // otherwise match an existing one.
                                        int requestCode = IdGenerator.next();
                                        Playlist currentPlaylist = playlist;
                                        String itemTitle = full.title;
                                        // The PLAY intent carries the index, the playlist id, the
                                        // manager prefix, an optional title and a PendingIntent
                                        // that reloads the playlist file; it is then wrapped as
                                        // the download's completion PendingIntent.
                                        Intent autoPlayIntent = new Intent("com.evnelia.moba.ml.yuassana.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        autoPlayIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", index);
                                        autoPlayIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
                                        if (currentPlaylist != null) {
                                            autoPlayIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_ID",
                                                    currentPlaylist.id);
                                        }
                                        autoPlayIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio324548_PlaylistManager.getPrefix());
                                        if (itemTitle != null && !itemTitle.isEmpty()) {
                                            autoPlayIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TITLE", itemTitle);
                                        }
                                        Intent playlistLoadIntent = Audio324548_PlaylistManager.createLoadIntent(this,
                                                "Audio324548_playlist.json");
                                        autoPlayIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
                                        PendingIntent downloadIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                                        if (downloadIntent != null) {
                                            // Stáhnout tuto stopu a přehrát ji, pokud bude stažení dokončeno úspěšně
                                            if (cacheService != null) {
                                                cacheService.download(full.uri, false, true, downloadIntent);
                                                break;
                                            }
                                            Intent intent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", full.uri);
                                            intent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", true);
                                            intent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY_INTENT", downloadIntent);
                                            startService(intent);
                                            break;
                                        }
                                        // Reached only when PendingIntent.getService returned null
                                        // for the download intent.
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break outer;
                            }

                            case 12: {
                                if (playlist != null) {
                                    full = playlist.getItem(index);
                                    // Download without autoplay, only for items that are
                                    // downloadable and not live, with the same intent fallback as
                                    // group 11.
                                    if (full != null && full.isDownloadable() && !full.source.isLive()) {
                                        if (cacheService != null) {
                                            cacheService.downloadFile(full.uri);
                                            return true;
                                        }
                                        Intent intent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", full.uri);
                                        intent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", false);
                                        startService(intent);
                                        return true;
                                    }
                                }
                                break outer;
                            }

                            case 13: {
                                // Cancelling needs a bound cache service; this group has no intent
                                // fallback.
                                if (playlist != null && cacheService != null) {
                                    full = playlist.getItem(index);
                                    if (full != null) {
                                        cacheService.cancelDownload(full.uri);
                                        return true;
                                    }
                                }
                                break outer;
                            }

                            case 14:
                            case 15:
                                playTrack(index);
                                break;

                            case 16: {
                                // Pause (16) and stop (17) act only when the row is the current
                                // track of the playlist the service plays.
                                if (audioService != null && playlist != null
                                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoPlay(false);
                                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                    startService(intent);
                                    return true;
                                }
                                break outer;
                            }

                            case 17: {
                                if (audioService != null && playlist != null
                                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoPlay(false);
                                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(intent);
                                    return true;
                                }
                                break outer;
                            }

                            case 18: {
                                // Progress reset: for the row the service plays, it also seeks to
                                // 0. For any other row, only the cache's stored progress is
                                // zeroed, which needs a bound cache service. The list is redrawn
                                // when something changed.
                                if (audioService != null && playlist != null) {
                                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                        audioService.startIndex = 0;
                                        audioService.setAutoPlay(false);
                                        audioService.seekTo(0);
                                        if (cacheService != null) {
                                            cacheService.setItemProgress(playlist.getUri(index), 0);
                                        }
                                        clearActivity = true;
                                    } else if (cacheService != null) {
                                        cacheService.setItemProgress(playlist.getUri(index), 0);
                                        clearActivity = true;
                                    }
                                    if (clearActivity) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break outer;
                            }

                            case 19: {
                                if (playlist != null) {
                                    // Deleting goes through the bound cache service, or, without
                                    // one, through a DELETE intent sent to AudioCacheService.
                                    full = playlist.getItem(index);
                                    if (full != null) {
                                        if (cacheService != null) {
                                            cacheService.deleteItem(full.uri);
                                            return true;
                                        }
                                        Intent intent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", full.uri);
                                        startService(intent);
                                        return true;
                                    }
                                }
                                break outer;
                            }

                            default:
                                return super.onContextItemSelected(item);
                        }
                        String title = eventAction();
                        String category = getActivityTitleForAnalytics();
                        return true;
                }
            } else if (playlist != null) {
                // trackInfoItem is set before showDialog(3), so onPrepareDialog for that dialog
                // knows which item to fetch.
                full = playlist.getItem(index);
                if (full != null) {
                    full.source.isLive();
                    trackInfoItem = full;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the controls stub is inflated before the buttons are looked up, and the
        // recycler exists before any playlist is applied. Saved state is read before the playlist
        // source is chosen, because a restored info dialog changes the load age.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio324548_activity_title);
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(ViewStub.NO_ID);
            // Setting NO_ID lets the inflated view keep its own id instead of taking the stub's.
            View stubbedView = musicControlsStub.inflate();
            if (stubbedView == null) {
                musicControlsStub.setVisibility(View.GONE);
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorButton != null) {
            shuffleIndicatorButton.setOnClickListener(this);
        }
        ImageButton repeatIndicatorButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorButton != null) {
            repeatIndicatorButton.setOnClickListener(this);
        }

        // setHasFixedSize tells the recycler that its own size does not depend on the adapter
        // contents.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = AppInfo.getAccentColor(this);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // These keys match those written in onSaveInstanceState. A restored trackInfoItem
            // marks an interrupted fetch and is treated like a showing dialog.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // The AutoPlayTrack extra is read only on a fresh start, so a recreated activity does not
        // play the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // When the manager is idle, the playlist source is chosen here. An expandable playlist is
        // loaded from the saved file and arrives by broadcast; any other playlist is built from
        // the resource arrays and shown at once. While the manager is busy, its result is left to
        // PlaylistManagerReceiver, and only the spinner is restored.
        if (!Audio324548_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio324548_track_types,
                    R.array.Audio324548_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // Načte uložený playlist; při obnovování informací o stopě bez ohledu na jeho stáří
                long maxAge = (!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // Naplní playlist přímo z lokálních konfiguračních zdrojů
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio324548/playlist_771580_688754_324548";
                Playlist.PlaylistExpander filledExpander = expander.withResources(this, R.array.Audio324548_track_files,
                        R.array.Audio324548_track_titles,
                        R.array.Audio324548_track_descriptions,
                        R.array.Audio324548_track_types);
                filledExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                filledExpander.shuffleMode = savedShuffleMode();
                filledExpander.repeatMode = savedRepeatMode();
                filledExpander.id = getClass().getName();
                playlist = filledExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio324548_track_types,
                        R.array.Audio324548_track_files);
                needsRefresh = playlistExpandable;
            }
            if (Audio324548_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // nastaví výchozí barevný vzorek toolbar pro tento konkrétní režim nebo výchozí barevný vzorek z motivu aktivity
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling aborts the fetch and removes the dialog, so the next
                        // showDialog(3) builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(dialogId);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is pinned to the toolbar or removed, depending on shareInToolbar. Refresh is kept
        // only when needsRefresh is set, and a deferred refresh animation starts once the item has
        // been captured.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInToolbar) {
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
        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Only the task and the object references are dropped here; unbinding and receiver removal
        // happen in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A consumed value of false also passes the item on to the superclass. That happens for
        // the shuffle items every time, for the repeat items when there is no playlist, and for
        // unknown ids.
        boolean consumed = true;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    consumed = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    consumed = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    consumed = false;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                String title = eventAction();
                String category = getActivityTitleForAnalytics();
                break;
            }

            case R.id.share: {
                // Share text order of choice: the service's now-playing text (not the no_track
                // placeholder), plus the URI of a remote item. Failing that, the description of
                // the playlist's current item. Failing that, listening_to with the app name.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = describeItem(currentItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(share);
                break;
            }

            default:
                consumed = false;
                break;
        }
        if (!consumed) {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playback state are saved on every pause, so refreshPlaylistAdapter
        // can restore the scroll.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        // Dialog 2 shows each section only when its text is non-empty, so the artist, album and
        // year blanked by fillTrackInfo stay hidden. Dialog 3 starts the fetch for trackInfoItem:
        // a metadata download for a live stream, an asset reader for a bundled file, and a file
        // reader otherwise.
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2) {
            // Without showingTrackInfo, the view is left untouched.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                String infoTitle = trackInfoTitle;
                if (infoTitle == null || infoTitle.length() == 0) {
                    infoTitle = getString(R.string.track_has_no_title);
                }
                titleTextView.setText(infoTitle);
            }

            View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.GONE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            } else {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.VISIBLE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            }

            View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
            View albumLineView = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.GONE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            } else {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.VISIBLE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            }

            View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
            View yearLineView = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.GONE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            } else {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.VISIBLE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            }

            View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.GONE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            } else {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.VISIBLE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            }
            View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.GONE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            } else {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.VISIBLE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scroll != null) {
                        // The scroll is posted so it runs after the description text has been set
                        // and laid out.
                        scroll.post(new Runnable() {
                            @Override
                            public final void run() {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (dialogId == 3) {
            AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.source.isLive()) {
                    // A live stream whose URI equals lastBadHtml skips the download, and its info
                    // is shown with empty metadata.
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        Audio324548MetadataDownloadCallback listener = new Audio324548MetadataDownloadCallback(this, item);
                        MetadataTask task = new MetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                trackInfoItem = item;
                Audio324548TrackInfoLoadedCallback listener = new Audio324548TrackInfoLoadedCallback(this, item);
                if (item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    trackInfoTask = task;
                    try {
                        String resourceFilename = item.uri;
                        // Asset path example: folder music and file a.mp3 give music/a.mp3; a null
                        // or empty folder uses the file name alone.
                        String folder = playlist != null ? playlist.folder : null;
                        String assetPath = folder != null && !"".equals(folder)
                                ? folder + "/" + resourceFilename : resourceFilename;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        // When the asset cannot be opened, the fetch is abandoned and a runnable
                        // is posted that shows the info without metadata.
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        Handler handler = this.handler;
                        if (handler != null) {
                            handler.post(new Audio324548ShowTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                FileInfoTask task = new FileInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
            } else {
                // With no item to fetch, a runnable that reports the failure is posted instead.
                Handler handler = this.handler;
                if (handler != null) {
                    handler.post(new Audio324548UnableToGetTrackInfoRunnable(this));
                }
            }
        }
    }

    /**
     * Označí v menu aktuální režim míchání a opakování.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The check marks follow the saved modes. SEQUENTIAL checks the off item and any other
        // shuffle mode checks the on item; repeat falls back to the off item.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleSubmenu = shuffleModeItem.getSubMenu();
            if (shuffleSubmenu != null) {
                int shuffleId = R.id.shuffle_mode_on;
                if (savedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleId = R.id.shuffle_mode_off;
                }
                MenuItem shuffleModeChecked = shuffleSubmenu.findItem(shuffleId);
                if (shuffleModeChecked != null) {
                    shuffleModeChecked.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatSubmenu = repeatModeItem.getSubMenu();
            if (repeatSubmenu != null) {
                Playlist.RepeatMode mode = savedRepeatMode();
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
                MenuItem repeatModeChecked = repeatSubmenu.findItem(itemId);
                if (repeatModeChecked != null) {
                    repeatModeChecked.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Zpracuje výsledek žádosti o přidělení oprávnění.
     * @param requestCode        Žádost o přidělení oprávnění
     * @param permissions pole požadovaných oprávnění
     * @param grantResults výsledky přidělení
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the sound types from setRingtoneWithPermission, and only a
        // first result of PERMISSION_GRANTED starts the service with the stored track index. The
        // pending values are cleared for every code, including codes passed on to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int trackIndex = pendingTrackIndex;
                    startRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int trackIndex = pendingTrackIndex;
                    startRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int trackIndex = pendingTrackIndex;
                    startRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        // When the user returns to the screen, an expandable playlist is refreshed according to
        // the manager's status: EXPANDED expands it again, and SAVED reloads a file no older than
        // one day. Any other status leaves it as is.
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio324548_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // These keys mirror the reads in onCreate. The scroll offset is captured from the live
        // dialog only while it is showing; otherwise no offset is written.
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // serviceBinding marks a pending bind, so a repeated onStart does not bind twice. The
        // three receivers are then registered. refreshPlayerUi runs before the connection arrives,
        // so it shows the disabled state until onServiceConnected refreshes again.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            String action = "com.evnelia.moba.ml.yuassana.audio.action.START";
            Intent intent = new Intent(action, null, this, AudioService.class);
            intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.evnelia.moba.ml.yuassana.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.evnelia.moba.ml.yuassana.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.evnelia.moba.ml.yuassana.Audio324548.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.evnelia.moba.ml.yuassana.Audio324548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.evnelia.moba.ml.yuassana.Audio324548.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.evnelia.moba.ml.yuassana.Audio324548.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.evnelia.moba.ml.yuassana.Audio324548.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        // Teardown mirrors onStart. The playlist is saved unless the manager is already saving or
        // expanding, the sync task is cancelled, the service unbound and the receivers
        // unregistered. The cached title view and seek bar are dropped so they are found afresh,
        // and the blink stops with the time left visible.
        super.onStop();
        if (playlistExpandable) {
            if (!Audio324548_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int toolbarTitleColor) {
        // A swatch of -1 leaves the controls background unchanged. The title color always goes to
        // applyThemeColors, where -1 again means reading it from the theme.
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(toolbarTitleColor);
    }

    @Override
    protected void onUserLeaveHint() {
        // Ignorován
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Přijímá události služby SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Registered in onStart for RINGTONE_SET and ERROR from SetRingtoneService; onReceive
         * compares the action and changes no state.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.evnelia.moba.ml.yuassana.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Zpracuje události vysílané službou PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Volá se vždy, když PlaylistManager ohlásí změnu stavu playlistu.
         *
         * @params context Komponenta aplikace
         * @params intent  zachycující vysílané intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // On PLAYLIST_LOADED, isPlaylistCurrent is computed before the field is replaced, so
            // it compares the service's list with the old local one. The manager's current
            // playlist then becomes the local one with the saved modes, and is synced into the
            // service, shown and saved back. A service that had no list, or the old one, receives
            // the new list directly.
            String action = intent.getAction();
            if ("com.evnelia.moba.ml.yuassana.Audio324548.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isPlaylistCurrent = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = savedRepeatMode();
                Playlist.ShuffleMode shuffleMode = savedShuffleMode();
                Playlist serviceList = Audio324548_PlaylistManager.getCurrentPlaylist();
                if (serviceList != null) {
                    playlist = serviceList;
                    // Aktualizovat nastavení playlistu z uložených režimů přehrávání
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    savePlaylist();
                    if (isPlaylistCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.evnelia.moba.ml.yuassana.Audio324548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved file was missing or too old, so the playlist is rebuilt from the
                // resource arrays instead.
                expandPlaylist();
            } else if ("com.evnelia.moba.ml.yuassana.Audio324548.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // PLAYLIST_EXPANDED adopts the list the same way but neither saves it nor
                // refreshes the player controls. It stops the refresh animation even when the
                // manager has no playlist.
                boolean isPlaylistCurrent = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode defaultRepeatMode = savedRepeatMode();
                Playlist.ShuffleMode defaultShuffleMode = savedShuffleMode();
                Playlist serviceList = Audio324548_PlaylistManager.getCurrentPlaylist();
                if (serviceList != null) {
                    playlist = serviceList;
                    playlist.repeatMode = defaultRepeatMode;
                    playlist.shuffleMode = defaultShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    if (isPlaylistCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.evnelia.moba.ml.yuassana.Audio324548.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status stops the animation. valueOf throws
                // IllegalArgumentException for a status name that is not a PlaylistStatus
                // constant.
                String statusString = intent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Přijímá události služby AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * @param context  Komponenta aplikace
         * @param intent zachycující vysílané intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Zpracuje události vysílané službou AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Volá se pokaždé, když služba AudioService ohlásí změnu.
         *
         * @param context  Komponenta aplikace
         * @param intent zachycující vysílané intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts from the service are ignored unless it plays this playlist. STATE_CHANGED
            // updates the buttons, the blink and the title for each state, then redraws the list.
            // POSITION_CHANGED moves the bar, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR
            // shows its message as the title.
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                // ignoruje všechny broadcast eventy kromě eventu pro aktuální playlist
                return;
            }

            if ("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.STATE");
                intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);

                // valueOf throws NullPointerException when the STATE extra is missing, and
                // IllegalArgumentException for an unknown state name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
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

                    case Playing: {
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop, a real title is blanked, but the no_track placeholder is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String positionText = TimeFormatter.format(position);
                    setCurrentTime(positionText);
                }
            } else if ("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. While the service is stopped and a
                // real title is shown, the new text is replaced by an empty title instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.evnelia.moba.ml.yuassana.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Synchronizuje stav položek ve stahovací službě s položkami aktuálního playlistu.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Runs in the background and reconciles each playlist item's cache entry with the file
         * system and the service. Entries flagged as cached lose the flag when their file is
         * missing or storage is not readable; DOWNLOADED entries gain the flag when the file
         * exists and otherwise drop to NONE. With a service present, queued items may download,
         * stale PLAYING or STREAMING entries become STOPPED, and the playing item's state follows
         * the service. The result tells whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = playlist;
            boolean changed = false;
            if (currentPlaylist != null && cacheService != null) {
                boolean storageReadable = NetworkUtils.isCacheAllowed();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When the service holds another playlist, rows are compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem playingItem = isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            boolean isPlayingItem = trackItem.matches(playingItem);
                            if (cacheService.isItemReady(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!(storageReadable && isCachedFileAvailable(cacheItem.fileName))) {
                                        cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReadable && isCachedFileAvailable(cacheItem.fileName)) {
                                        cacheService.setItemFlag(uri, true);
                                    } else {
                                        cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A QUEUED entry is downloaded when the network allows it and the
                                // track is downloadable and not live. A PLAYING or STREAMING entry
                                // that is not the service's current item is set to STOPPED.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.source.isLive()) {
                                        cacheService.downloadFile(trackItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isSamePlaylist || !isPlayingItem)) {
                                    cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets STREAMING, PLAYING or PAUSED. A
                            // service that is neither playing nor paused leaves that entry
                            // unchanged through continue.
                            if (isSamePlaylist && isPlayingItem) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        service = cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    service = cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the cached flag and the DOWNLOADED state are
                    // reconciled. Entries that are already consistent are skipped through continue
                    // and do not count as changes.
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            if (cacheService.isItemReady(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageReadable && isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && isCachedFileAvailable(cacheItem.fileName)) {
                                        cacheService.setItemFlag(uri, true);
                                    } else {
                                        cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only after a run that was not cancelled and changed something.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
