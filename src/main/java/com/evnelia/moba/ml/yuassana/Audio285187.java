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
 * Audio player screen for one bundled playlist. It binds to AudioService for playback and listens
 * for local broadcasts from that service, the ringtone service and the playlist manager. Shuffle
 * and repeat modes are kept in shared preferences under PLAYLIST_MODE and REPEAT_MODE. Track info
 * uses two managed dialogs: 2 shows the info and 3 is the progress dialog while a lookup runs.
 */
public class Audio285187 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    private int toolbarColor;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio285187_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Builds the share text: title, then any artist, album and year in parentheses separated by
     * commas, then the uri. For example, "Song (Band, 1999) uri". With no title, only the uri is
     * used. With a null item, the label is empty, but the result still holds the listening_to
     * wrapper.
     */
    private String trackLabel(AudioItem audioItem) {
        String label = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Parts are joined with ", " only between values that are present. For example,
                // album "LP" with year "1999" and no artist gives "Song (LP, 1999)", with no
                // leading or doubled comma.
                if (hasArtist || hasAlbum || hasYear) {
                    String metadata = title + " (";
                    if (hasArtist) {
                        metadata += artist;
                        if (hasAlbum) {
                            metadata += ", " + album;
                        }
                        if (hasYear) {
                            metadata += ", " + year;
                        }
                    } else if (hasAlbum) {
                        metadata += album;
                        if (hasYear) {
                            metadata += ", " + year;
                        }
                    } else if (hasYear) {
                        metadata += year;
                    }
                    metadata += ")";
                    title = metadata;
                }

                // The title is non-empty on this path, so the space is always added before the
                // uri.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                label = title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    label = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, label);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * -1 means not resolved yet. onCreate then reads the color from AppInfo.
     */
    int accentColor = -1;

    @SuppressWarnings("WeakerAccess")
    protected RecyclerView recyclerView;
    @SuppressWarnings("WeakerAccess")
    protected LinearLayoutManager layoutManager;

    /**
     * Pending sound request: the type (1 ringtone, 2 notification, 3 alarm) and the track
     * position. Both are -1 when nothing is pending, and they are always set and cleared together.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * autoPlayTrack comes from the launching intent's AutoPlayTrack extra, and -1 means none. It
     * is consumed either when the service connects or when refreshPlaylistAdapter runs with a
     * bound service.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * playlistExpandable means the playlist is loaded, expanded and saved through
     * Audio285187_PlaylistManager rather than built from resources. needRefreshAction keeps the
     * refresh menu item. Both are saved across recreation.
     */
    private boolean playlistExpandable;
    private boolean retainingConfiguration;
    private boolean needRefreshAction;

    private Playlist playlist;

    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheSession pendingLoader;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Completion callback for the track-info tasks. It clears the in-flight task first, then swaps
     * the progress dialog for the info dialog on the main thread.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(dialogGettingTrackInfo);
                    fillTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(dialogTrackInfo);
                    // The return value is discarded, so this call has no effect on state.
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Static bridge that lets code outside this class reach the private showTrackInfo.
     */
    static void showTrackInfo(Audio285187 audio, AudioItem audioItem, TrackMetadata metadata) {
        audio.showTrackInfo(audioItem, metadata);
    }

    /**
     * Fills the info fields for a stream. Artist, album and year are always blanked, and the
     * status lines go into the stream field. With null or TrackMetadata.empty(), the stream field
     * is empty and the title is the item title alone.
     */
    private void fillTrackInfo(AudioItem audioItem, TrackMetadata metadata) {
        String md;
        // The shared empty metadata is compared by identity and treated like null, meaning no
        // stream status is shown. The title gets the extra info after a blank line only when that
        // info is non-empty.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            // The platform line separator is used. For example, item title "Radio" and stream
            // title "Song" give "Radio", a blank line, then "Song".
            String newLine = System.getProperty("line.separator");
            if (metadata.getStreamTitle().length() > 0) {
                trackInfoTitle = audioItem.title + newLine + newLine + metadata.getStreamTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            // Five lines: status, current and unique listeners, peak, max and bitrate. They are
            // joined by the separator with none at the end.
            md =
                getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                        getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine +
                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
                        getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
                        getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            md = "";
        }
        trackInfoShoutcast = md;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Always yields "audio_event": "Audio" lowercased, plus "_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Replaced each time dialog 2 is created. onPrepareDialog fills its views, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * State of the track info dialogs. These fields are package-private and saved under the
     * TrackInfo*, ShowingTrackInfo and GettingTrackInfo keys. gettingTrackInfoItem is set from the
     * time a lookup is requested until it finishes or is cancelled.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    AudioItem gettingTrackInfoItem;
    TrackInfoTask trackInfoTask;

    boolean showingTrackInfo;
    /**
     * Text kept from the metadata error callback. isNewHtml compares a stream uri with it, so a
     * uri equal to it skips the download. It is volatile, so a write from another thread is seen
     * on the main thread.
     */
    volatile String lastHtml;

    /**
     * Ids for showDialog and removeDialog: 2 is the info dialog, 3 the progress dialog.
     */
    static final int dialogTrackInfo = 2;
    static final int dialogGettingTrackInfo = 3;

    // View references
    private MenuItem refreshMenuItem;
    /**
     * True while the spinner should show but the refresh item does not exist yet. It is saved as
     * StartProgressWhenActionReady.
     */
    private boolean refreshSpinnerVisible;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private int defaultTint = -536870913;
    private int accentTint = -536870913;

    /**
     * serviceBinding is set when bindService is called, and serviceBound once the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * The stored preference wins. The fallbacks apply only when no preferences object exists,
     * since getString defaults to OFF. valueOf throws on a stored name that is not a RepeatMode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            String name = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same precedence as getRepeatMode: the stored name, defaulting to SEQUENTIAL, then the
     * playlist, then the service.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            String name = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws if the stored name is not a ShuffleMode.
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private boolean blinkVisible = false;
    /**
     * Toggles the current time on each tick, so it blinks while paused. showCurrentTime stops it
     * and leaves the time visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and time. It needs both the service and the seek bar, and stops when
     * either is missing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means unknown. The bar is still set to -1 while the time
                    // shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The repost is tied to the seek bar. onStop nulls seekBar, so the next
                        // run stops the loop.
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Created while the activity is constructed on the main thread, so posted runnables run there
     * and may touch dialogs and views.
     */
    private final Handler handler = new Handler();

    /**
     * Selecting the track index first keeps the local playlist in step with the service. The
     * service is bound here if needed, and the UI refresh runs once binding completes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // The item is taken from the adapter. Without an adapter, an item or a bound service,
        // nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // The title view is looked up again on the next setTrackTitle.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                // Binding with the play intent means the connection callback refreshes the UI once
                // the service is reachable.
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * statusText keeps the last title even when the view is missing. It is saved as StatusText and
     * compared with the "no track" text elsewhere.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(s);
        }
    }

    private String statusText;

    /**
     * The view is looked up lazily and cached. A missing view makes this a no-op.
     */
    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * False when either side is missing. Otherwise Playlist.isSameAs decides, not object identity.
     */
    private boolean isServiceOnCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Asks the playlist manager to load the saved playlist file. The age limit travels in the
     * MAX_AGE_MILLISECS extra. PlaylistManagerReceiver handles the answer: PLAYLIST_LOADED adopts
     * the playlist, and PLAYLIST_NOT_LOADED starts an expansion.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio285187.PlaylistManager.action.LOAD", null, this, Audio285187_PlaylistManager.class);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", "Audio285187_playlist.json");
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the track resource arrays through the manager, keeping the stored
     * shuffle and repeat modes. The spinner shown here is hidden by PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status.
     */
    private void loadExpandedPlaylist() {
        Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio285187.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio285187_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        // Same key, modes and id as the playlist built in onCreate from resources.
        playlistExpander.key = "Audio285187/playlist_771580_688754_285187";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.id = getClass().getName();
        // The expander is registered with the manager before the service starts, because the
        // manager builds from this current playlist.
        Audio285187_PlaylistManager.setPlaylist(playlistExpander.build());
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID", R.array.Audio285187_track_files);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio285187_track_titles);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio285187_track_descriptions);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio285187_track_types);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", "Audio285187_playlist.json");
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Attaches the current playlist to the list, creating the adapter on first use, and scrolls to
     * the position saved by savePlaybackState. Then a pending auto play is handled. autoPlayTrack
     * is reset to -1 even when playback is not started.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio285187);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        // These preferences are private to this activity. "listIndex" is written in
        // savePlaybackState and reads as 0 when absent.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Start a pending auto play if the service is preparing, or paused on another playlist
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Auto play starts only when the service is preparing, or is paused on another
                // playlist. A service paused on this same playlist is left alone so its paused
                // track is not replaced.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * One file shared under the AudioActivity name, so shuffle and repeat choices are common to
     * every screen that opens preferences by this name.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.evnelia.moba.ml.yuassana.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Both the local and the service playlists are updated. The service copy is reshuffled only
     * when its tracks differ from ours, so a shared track set is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String s) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // Shuffle the service's playlist unless it has the same tracks as ours
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // Stored by enum name. getShuffleMode turns it back with valueOf, so the value
                // must stay a ShuffleMode constant name.
                editor.commit();
            }
        }
        // A null or empty message shows no toast. Menu selections pass null, and indicator taps
        // pass a message.
        if (s != null && s.length() > 0) {
            showToast(s);
        }
    }

    /**
     * The mode goes to the service, the local playlist and the stored preference, so that
     * getRepeatMode reads it back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String s) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored by enum name for getRepeatMode to read back with valueOf.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0) {
            showToast(s);
        }
    }

    /**
     * One Toast is reused, so a new message replaces the text on screen instead of queuing another
     * toast.
     */
    private Toast toast = null;

    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * The playlist is handed over through the static setter before the service starts, since only
     * the file name travels in the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio285187.PlaylistManager.action.SAVE", null, this, Audio285187_PlaylistManager.class);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", "Audio285187_playlist.json");
        Audio285187_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the controls, restores the track info and refresh state, then either asks the
     * playlist manager for the playlist or builds it from resources. Playback state arrives later,
     * when the service binds in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the activity's toolbar title
        setToolbarTitle(R.string.Audio285187_activity_title);

        // With NO_ID, the inflated view keeps the id set in its own layout.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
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
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Create list adapter and RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is used without a null check, so the layout must contain R.id.recycler.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        // True when a lookup item was saved. It is used only to pick the max age below.
        boolean streamStarted = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            // onPrepareDialog for dialog 3 reads this item, so a saved lookup can be started again
            // after recreation.
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            streamStarted = gettingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0, since onSaveInstanceState writes the offset only while the info
            // dialog shows.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinnerVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a recreated screen does not auto play a
        // second time.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the playlist manager is already loading or expanding, no second request is sent.
        // The result arrives later through PlaylistManagerReceiver, and only the flags are
        // recomputed here on a fresh start.
        if (!Audio285187_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check if we have an asset playlist or a remote playlist to download
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio285187_track_types, R.array.Audio285187_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A reload forced by restored dialog state uses a max age of 0, so any saved copy
                // counts as stale. Otherwise a saved copy up to one day old is accepted, since 24
                // * 60 * 60 * 1000 = 86400000 ms.
                long maxAge = showingTrackInfo || streamStarted ? 0L : 86400000L;
                loadPlaylist(maxAge);
            } else {
                // Build the playlist from the track resources
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.key = "Audio285187/playlist_771580_688754_285187";
                playlistExpander = playlistExpander.withResources(this, R.array.Audio285187_track_files, R.array.Audio285187_track_titles, R.array.Audio285187_track_descriptions, R.array.Audio285187_track_types);
                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.id = getClass().getName();
                // This path needs no manager round trip, so the adapter is filled at once.
                playlist = playlistExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // After a configuration change these flags come from the saved state, so they are
            // recomputed only when there is no saved state.
            if (savedInstanceState == null) {
                needRefreshAction = Playlist.isExpandable(this, R.array.Audio285187_track_types, R.array.Audio285187_track_files);
                playlistExpandable = needRefreshAction;
            }
            if (Audio285187_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get display info
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        @SuppressWarnings("deprecation") Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to read the tint from the toolbar theme. The swatch callback
        // later passes its own text color.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTextRgb) {
        // -1 marks a swatch with no usable color, so the controls keep their background.
        if (swatchRgb != -1) {
            // Save main color for others
            toolbarColor = swatchRgb;

            // We can now update rgb controls for this swatch
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        // The text color is applied even when the swatch has no usable color.
        applyToolbarTheme(swatchTextRgb);
    }

    /**
     * Binds to the audio service and registers the three local receivers. onStop undoes each step.
     * Null checks on the receiver fields keep a second onStart from registering twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Get player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.evnelia.moba.ml.yuassana.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE starts the service if needed. The connection callback then
            // reconciles the playlist and handles auto play.
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // Create broadcast receiver
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED");
            filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED");
            filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED");
            filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            // Register broadcast receiver
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Create broadcast receiver
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evnelia.moba.ml.yuassana.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            // Register broadcast receiver
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Create broadcast receiver
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evnelia.moba.ml.yuassana.Audio285187.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evnelia.moba.ml.yuassana.Audio285187.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evnelia.moba.ml.yuassana.Audio285187.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evnelia.moba.ml.yuassana.Audio285187.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evnelia.moba.ml.yuassana.Audio285187.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            // Register broadcast receiver
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // With no service connected yet, this shows the idle controls.
        updatePlayerUi();
    }

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write-settings screen. Once access is
        // granted, the stored ringtone request resumes with the storage permission step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    // Ask for storage permission now and if we get it perform pending request
                    requestStoragePermissionAndSet(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                // Without access the pending request is dropped, so a later request starts over.
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Below API 23 the write-settings check does not exist, so access is assumed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the pending request, then asks the user to open the system write-settings screen for
     * this package. Request code 50 brings control back to onActivityResult. Any other answer, or
     * a cancel, drops the pending request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        permissionRequestCode = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permissionIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package: uri targets this app's own entry on the settings
                                // screen.
                                permissionIntent.setData(Uri.parse("package:com.evnelia.moba.ml.yuassana"));
                                startActivityForResult(permissionIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder dialog =
                new android.support.v7.app.AlertDialog.Builder(Audio285187.this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, onClickListener)
                        .setNegativeButton(android.R.string.cancel, onClickListener)
                        .setOnCancelListener(onCancelListener);
        dialog.create().show();
    }

    /**
     * An expandable playlist is saved on stop unless a save or expansion is already running.
     * Receivers are unregistered to match onStart, and view references are dropped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio285187_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stop cache sync and task if not finished yet
        if (cacheSyncTask != null) {
            // cancel(true) may interrupt the pass, and a cancelled AsyncTask never calls
            // onPostExecute, so its result never reaches the adapter.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from service
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            // Both flags are cleared so the next onStart binds again.
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister broadcast receiver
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

        // Stops the blinking so the time is visible when the screen returns.
        showCurrentTime();
        // Reset references
        titleView = null;
        seekBar = null;

        // Collapsing also clears refreshSpinnerVisible.
        hideRefreshSpinner();
    }

    private void showRefreshSpinner() {
        // When the menu item does not exist yet, the flag is remembered and onCreateOptionsMenu
        // shows the spinner once the item is found.
        refreshSpinnerVisible = refreshMenuItem == null;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinnerVisible = false;
    }

    /**
     * Saves the dialog state, refresh flags and shown title under the keys onCreate reads back.
     * Keys must match on both sides.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only when set. A missing key restores as null, meaning no pending lookup.
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog is showing. Otherwise the last
        // stored value is saved.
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

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerVisible);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * OFF uses the accent tint with the plain repeat icon. ONE_TRACK and ALL_TRACKS end with the
     * default tint, and ONE_TRACK uses the single-track icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon with the accent tint. SHUFFLE only switches to the default
     * tint and keeps whatever icon is set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Creates the managed dialogs. Dialog 2 is built around a fresh trackInfoView each time, and
     * onPrepareDialog fills it. Dialog 3 is an indeterminate progress dialog whose cancel stops
     * the running lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case dialogTrackInfo:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closing by OK or by cancel clears showingTrackInfo. The dialog is then
                        // not filled again after recreation, and its scroll offset is no longer
                        // saved.
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                android.support.v7.app.AlertDialog.Builder builder =
                        new android.support.v7.app.AlertDialog.Builder(Audio285187.this)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, onClickListener)
                                .setOnCancelListener(onCancelListener);
                return builder.create();
            case dialogGettingTrackInfo:
                ProgressDialog dialog = new ProgressDialog(Audio285187.this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // A cancel with no task leaves gettingTrackInfoItem as it is.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            // removeDialog drops the cached instance, so the next showDialog(3)
                            // creates the dialog anew and prepares it again.
                            removeDialog(dialogGettingTrackInfo);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs every time a managed dialog is shown, including after recreation. For dialog 2 it fills
     * the views from the trackInfo fields. For dialog 3 it starts a lookup for
     * gettingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == dialogTrackInfo) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section hides its heading, divider and text together when the
                // value is null or empty, so no empty section shows.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // The scroll is restored in a post, after layout, because scrolling before
                        // the text is measured would have no effect.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == dialogGettingTrackInfo) {
            // The track-info dialog is prepared in two ways. Streams are queried through
            // MetadataTask, but only when the uri differs from lastHtml; otherwise the dialog
            // shows without stream data. Local items use an asset or file task.
            AudioItem audioItem = gettingTrackInfoItem;
            if (audioItem != null) {
                if (audioItem.source.isLive()) {
                    if (isNewHtml(audioItem.uri)) {
                        gettingTrackInfoItem = audioItem;
                        Audio285187MetadataDownloadCallback metadataListener = new Audio285187MetadataDownloadCallback(this, audioItem);
                        MetadataTask metadataTask = new MetadataTask(metadataListener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, TrackMetadata.empty());
                    }
                } else { // Local
                    gettingTrackInfoItem = audioItem;
                    Audio285187TrackInfoLoadedCallback localFileListener = new Audio285187TrackInfoLoadedCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetMetadataTask assetMetaDataTask = new AssetMetadataTask(localFileListener);
                        trackInfoTask = assetMetaDataTask;
                        try {
                            String fileName = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path is prefixed with the playlist folder when one is set.
                            // For example, folder "a" and file "b.mp3" give "a/b.mp3".
                            String uri = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetMetaDataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // The task and item are cleared before the fallback runnable is
                            // posted, so nothing waits on a task that never ran.
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio285187ShowTrackInfoRunnable(this, audioItem));
                            }
                        }
                    } else {
                        // Any local item that is not an asset is looked up as a file path.
                        FileInfoTask fileInfoTask = new FileInfoTask(localFileListener);
                        trackInfoTask = fileInfoTask;
                        fileInfoTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // The dialog was shown with no item to query, for example after a restore lost it,
                // so a fallback runnable is posted.
                if (handler != null) {
                    handler.post(new Audio285187UnableToGetTrackInfoRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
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

        // The refresh action exists only for expandable playlists. refreshMenuItem is nulled
        // otherwise so the spinner methods do nothing.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinnerVisible) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu radio that matches the stored modes each time the menu opens. Any shuffle
     * mode other than SEQUENTIAL checks "on". Any repeat mode other than ONE_TRACK or ALL_TRACKS
     * checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set correct shuffle radio
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu sub = shuffleItem.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem item = sub.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        // Set correct repeat radio
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu sub = repeatItem.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = sub.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // The list position and track are stored before the expansion replaces the
                // playlist.
                savePlaybackState();
                loadExpandedPlaylist();
                // These calls only compute values, which are discarded.
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
            }
            break;
            // The share text prefers what the service reports as now playing, but never the "no
            // track" text. A remote item adds its uri. Without a service track, the playlist's
            // current item is used, and as a last resort the app name.
            case R.id.share: {
                String s = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        s = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (s.length() > 0) {
                            s += " ";
                        }
                        s += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    s = trackLabel(playlist.getCurrentItem());
                }
                if (s.length() == 0) {
                    s = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, s);
                startActivity(sendIntent);
                result = true;
            }
            break;
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
            }
            break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat choices are handled only when a playlist exists. Otherwise the item goes
                // on to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            // Stop counts as handled even when no service is bound.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @SuppressWarnings("deprecation")
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the list position and current track each time the screen leaves the foreground.
        savePlaybackState();

        retainingConfiguration = false;
    }

    private int displayRotation = -1;

    /**
     * On return from the background, an expandable playlist is read again according to the
     * manager's last status. EXPANDED rebuilds it. SAVED reloads the file with a one-day limit
     * (86400000 ms). Any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Reload an expandable playlist depending on the playlist manager's status
        if (playlistExpandable) {
            AdHelper.refresh();

            final PlaylistStatus status = Audio285187_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                loadExpandedPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(86400000L);
                }
            }
        }
    }

    /**
     * Stores the first fully visible row in this activity's private preferences. When a playlist
     * exists, its playback state name and current index are stored too. Nothing is stored without
     * a layout manager.
     */
    private void savePlaybackState() {
        // Layout manager
        if (layoutManager != null) {
            // NO_POSITION means no item is fully visible, so the list position is stored as 0.
            int currentPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentPos == RecyclerView.NO_POSITION) {
                currentPos = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentPos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * A sound can be set only from external storage that is mounted, and never from a live stream.
     * A ringtone also needs telephony, though notification and alarm sounds do not.
     */
    private void setRingtone(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // An out-of-range index yields null and the error toast rather than an exception.
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Start service for setting ringtone sound
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * When no TelephonyManager is available, the device is assumed to have telephony.
     */
    private boolean hasTelephony() {
        // Check whether telephony is available; on wifi-only devices phone type will be NONE
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            return true;
        }
    }

    private String ringtoneTypeName(int type) {
        int resId;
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
                // Only the three RingtoneManager types are accepted. Any other value throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * A null value always counts as not new.
     */
    private boolean isNewHtml(String html) {
        // With lastHtml still null, any non-null uri counts as new, so the first stream lookup
        // always downloads.
        boolean result = false;
        if (html != null) {
            result = !html.equals(lastHtml);
        }
        return result;
    }

    /**
     * True only when the cache service is bound and the file path is non-empty and exists on disk.
     */
    private boolean cacheFileExists(String filePath) {
        return cacheService != null && filePath != null && filePath.length() > 0 && new File(cacheService.getItemPath(filePath)).exists();
    }

    /**
     * A value of -1 means the tint is taken from the toolbar theme. Any other value is used as the
     * tint directly. The accent tint falls back to the default tint.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                defaultTint = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, themeResId));
            }
        } else {
            defaultTint = color;
        }
        // The accent starts equal to the default, so it stays the default when the theme has no
        // secondary color.
        accentTint = defaultTint;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            accentTint = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeResId), defaultTint);
        }

        // Update player controls
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(defaultTint);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(defaultTint);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(defaultTint);
        }
    }

    /**
     * Setting a sound needs storage permission. The pending type and index are kept so the
     * permission callback can finish the job. The type doubles as the request code: 1 ringtone, 2
     * notification, 3 alarm.
     */
    private void requestStoragePermissionAndSet(int type, int trackIndex) {
        permissionRequestCode = type;
        pendingTrackIndex = trackIndex;
        // When permission is already granted, the sound is set right away and the pending request
        // is cleared below.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // With a rationale to show, the system request is made only after the user confirms.
            // It uses the stored type as the request code too.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio285187.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // The type is passed as the request code, so onRequestPermissionsResult can map
                // the result back to the kind of sound.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
            // The pending fields stay set on this path, so onRequestPermissionsResult can still
            // read pendingTrackIndex.
            return;
        }

        switch (type) {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only codes 1 to 3 belong to this screen. After any result the pending request is
        // cleared.
        switch (requestCode) {
            case 1: {
                // An empty result array counts as denied. The platform returns one when the
                // request is interrupted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    // Hands the new playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // This check is by identity against the activity's field. A service playlist that
                // is the very object this activity holds needs no index carry-over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The stored index is trusted only while it still points at the item the
                    // service is actually playing. Otherwise the index is looked up again in the
                    // new list, first by item and then by uri.
                    if (currentIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // If neither lookup finds the track, the result is -1. That fails
                    // isValidIndex, so the new playlist keeps its own current index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied whenever the service has a playlist, even when the
                // identity check above skipped the index carry-over.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The service ends up with the new playlist in every case except the early return
            // above, and always starts from index 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Background pass that brings the cache service's per-item flags and states in line with the
     * files on disk and with what the service is playing. It returns whether any item changed, and
     * onPostExecute then refreshes the list. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio285187 activity;

        // Run background task
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean playlistChanged = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Both network rules are read once per pass. A change during the pass takes effect
                // on the next one.
                boolean shouldKeepFiles = NetworkUtils.isCacheAllowed();
                boolean shouldAutoDownload = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean onCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in as the
                    // current item, so no track in this list matches it.
                    AudioItem currentItem = onCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // The loop checks isCancelled for every item, so a cancel from onStop ends the
                    // pass early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean currentTrack = audioItem.matches(currentItem);

                            if (activity.cacheService.isItemReady(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // A local entry keeps its flag only while keeping files is
                                    // allowed and the cached file still exists on disk. Otherwise
                                    // the flag is cleared.
                                    if (!(shouldKeepFiles && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        playlistChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (shouldKeepFiles && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    playlistChanged = true;
                                }

                                // The state comes from the entry fetched above, before any flag or
                                // state change made earlier in this pass.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are downloaded only when auto download is allowed,
                                // and never for live streams.
                                if (shouldAutoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                        activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!onCurrentPlaylist || !currentTrack)) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    playlistChanged = true;
                                }
                            }

                            // Mirror the player state on the current track
                            if (onCurrentPlaylist && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    playlistChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service, only the cached flag and finished downloads are
                    // reconciled. Play states are left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.isItemReady(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (shouldKeepFiles && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (shouldKeepFiles && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                playlistChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(playlistChanged);
        }

        // Runs when cancelled
        @Override
        protected final void onCancelled() {
        }

        // Runs when done
        @Override
        protected final void onPostExecute(Object result) {
            Boolean value = (Boolean) result;
            // The adapter is refreshed only for a completed, non-cancelled run that changed
            // something.
            if (!isCancelled() && value && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private CacheSyncTask cacheSyncTask;

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Play hands this playlist to the service on every press. It starts at the
                        // playlist's current index, or at 0 without a playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    // Prev and next go to the service only when it plays this playlist. Otherwise
                    // only the local current index moves and the list is redrawn, with no
                    // playback.
                    if (isServiceOnCurrentPlaylist()) {
                        startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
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
                case R.id.next:
                    if (isServiceOnCurrentPlaylist()) {
                        startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // The indicator flips between SEQUENTIAL and SHUFFLE, based on the stored mode.
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                }
                break;
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for
                    // each step.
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
                        default:
                            break;
                    }
                }
                break;
            }
        }
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // A negative position, such as RecyclerView.NO_POSITION, is ignored.
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Create contextual menu
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    // The group id encodes the action and the item id carries the track position.
                    // onContextItemSelected decodes both.
                    menu.add(Menu.FIRST + 5, position, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry is offered only with telephony, matching the check in
                // setRingtone.
                if (ringtoneMenuEnabled && hasTelephony()) {
                    menu.add(Menu.FIRST, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(Menu.FIRST + 1, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(Menu.FIRST + 2, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(Menu.FIRST + 3, position, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int index = item.getItemId();
        // An item id of -1 is not a track position and goes to the superclass.
        if (index != -1) {
            switch (item.getGroupId()) {
                case Menu.FIRST + 5: { // Track info
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            // The item must be set before showDialog, because onPrepareDialog for
                            // dialog 3 starts the lookup from it.
                            gettingTrackInfoItem = audioItem;
                            showDialog(dialogGettingTrackInfo);
                        }
                    }
                }
                break;
                case Menu.FIRST: { // Ringtone
                    if (ringtoneMenuEnabled) {
                        // Changing system sounds needs write-settings access first. Without it the
                        // user is sent to grant it before the storage check.
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                }
                break;
                case Menu.FIRST + 1: { // Notification
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                }
                break;
                case Menu.FIRST + 2: { // Alarm
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                }
                break;
                case Menu.FIRST + 3: { // Share
                    if (shareMenuEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String message = trackLabel(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                }
                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                            return true;
                        }
                    }
                }
                break;
                case Menu.FIRST + 10: { // Load and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            // Each PendingIntent gets its own request code from IdGenerator.
                            // Intents that differ only in extras then do not share one
                            // PendingIntent.
                            int intentRequestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String optionalTitle = audioItem.title;
                            Intent intent = new Intent("com.evnelia.moba.ml.yuassana.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", index);
                            intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_MANAGER_PREFIX", Audio285187_PlaylistManager.getActionPrefix());
                            if (optionalTitle != null && !optionalTitle.isEmpty()) {
                                intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TITLE", optionalTitle);
                            }
                            Intent loadIntent = Audio285187_PlaylistManager.createLoadIntent(this, "Audio285187_playlist.json");
                            // The load intent travels as a PendingIntent so the service can reload
                            // this playlist when started from the cache's autoplay.
                            intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent playIntent = PendingIntent.getService(this, intentRequestCode, intent, 0);
                            if (playIntent != null) {
                                if (cacheService != null) {
                                    // With the cache service bound, the download is requested
                                    // directly. Otherwise the same request goes out as a DOWNLOAD
                                    // intent with the autoplay PendingIntent attached.
                                    cacheService.download(audioItem.uri, false, true, playIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(downloadIntent);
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
                case Menu.FIRST + 11: { // Download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
                case Menu.FIRST + 12: { // Cancel
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                }
                break;
                case Menu.FIRST + 13:
                case Menu.FIRST + 14: { // Play
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
                case Menu.FIRST + 15: { // Pause
                    if (audioService != null && playlist != null) {
                        // Pause, stop and reset act on the service only when it plays this
                        // playlist and the index is playable here.
                        boolean isAnotherCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isAnotherCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;
                case Menu.FIRST + 16: { // Stop
                    if (audioService != null && playlist != null) {
                        boolean isAnotherCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isAnotherCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;
                case Menu.FIRST + 17: { // Reset progress
                    if (audioService != null && playlist != null) {
                        boolean isAnotherCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        boolean changed = false;
                        if (isAnotherCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else {
                            // When the service is not on this track, only the cached progress is
                            // reset.
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(index), 0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                }
                break;
                case Menu.FIRST + 18: { // Delete local copy
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                                return true;
                            } else {
                                Intent intent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                                return true;
                            }
                        }
                    }
                }
                break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every handled group ends here and reports true, even when its conditions did
            // nothing.
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();

            // Show the paused state when the service is paused on our playlist
            if (audioService != null && isServiceOnCurrentPlaylist()) {
                AudioService.PlaybackState state = audioService.getPlaybackState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            // If the service has no tracks yet, it adopts this activity's playlist. If it already
            // plays the same logical playlist, the activity adopts the service's object instead,
            // so both share one instance and one current index.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        PlaylistAdapter audioListAdapter = (PlaylistAdapter) adapter;
                        if (audioListAdapter != null) {
                            audioListAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An explicit track index from the launching intent takes priority over the
                // generic "play first track" request. Both flags are cleared once playback is
                // started.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    // Start playing first track
                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            // The indicators are set from the stored modes on every connect.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    // Update player indicators based on player state
    private void updatePlayerUi() {
        // The seek bar is looked up every time, because onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // When there is no service or it plays another playlist, the controls reset to an idle
            // state.
            if (audioService == null || !isServiceOnCurrentPlaylist()) {
                // Player is not playing or is playing another playlist
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                showCurrentTime();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else { // Player is playing our playlist
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar uses the same units as the service's position and duration, so a
                    // user's progress value goes straight to seekTo.
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the shown title only when nothing or the "no
                    // track" text is shown, so error text stays visible.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String timeText;
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    int duration = audioService.getDuration();
                    timeText = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(timeText);

                    // If player is playing, update seek-bar periodically
                    if (audioService.isPlaying()) {
                        // This starts the one-second polling. progressUpdater reposts itself only
                        // while the service keeps playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each refresh, so only one is active.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isServiceOnCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button is shown only while playing on this playlist. In every other case the
        // play button is shown.
        boolean enablePlay = playing && isServiceOnCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (enablePlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (enablePlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showCurrentTime() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored while the service plays some other playlist, so another
            // screen's player state never reaches these controls.
            if (!isServiceOnCurrentPlaylist()) {
                return;
            }
            if ("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.STATE");
                intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(s)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // updatePlayerUi also starts the one-second progress polling while
                        // playing.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // The time blinks until a later state change calls showCurrentTime.
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showCurrentTime();
                        // On stop the title is blanked, unless it already shows the "no track"
                        // text, which is kept as is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Update list to make sure correct indicator items are shown
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.NOW_PLAYING_TEXT");
                if (title != null && title.length() != 0) {
                    // A stopped service clears the shown text
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                } else {
                    // A missing or empty text shows "no track", which lets updatePlayerUi replace
                    // the title with the service's text later.
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
            } else if ("com.evnelia.moba.ml.yuassana.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.ERROR_MESSAGE");
                if (s != null) {
                    // The error text replaces the title. updatePlayerUi keeps it, since statusText
                    // no longer equals the "no track" text.
                    setTrackTitle(s);
                }
            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.evnelia.moba.ml.yuassana.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the playlist manager. A loaded or expanded playlist replaces the local one but
     * keeps the stored modes. A failed load starts an expansion, and an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evnelia.moba.ml.yuassana.Audio285187.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the playlist over if the service has none or is on this playlist
                boolean autoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Keep the current shuffle and repeat modes for the new playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The autoPlay flag and both modes are taken before the playlist field is
                // replaced. The flag then compares the service with the old playlist, and the
                // modes do not come from the new playlist's own fields.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist overrideOrSet = Audio285187_PlaylistManager.getPlaylist();
                if (overrideOrSet != null) {
                    playlist = overrideOrSet;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing first lets the new playlist take the service's current index and
                    // playback state before the adapter draws it.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is saved straight back. The expanded branch below does
                    // not do this, because expansion is requested with SAVE_AFTER_EXPANDING set.
                    savePlaylist();
                    // The handover applies only to a service that had no playlist or the same one,
                    // as computed before the swap.
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();

                    // Update player indicators
                    if (audioService != null) {
                        if (isServiceOnCurrentPlaylist()) {
                            AudioService.PlaybackState state = audioService.getPlaybackState();
                            if (state == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.evnelia.moba.ml.yuassana.Audio285187.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand it
                loadExpandedPlaylist();
            } else if ("com.evnelia.moba.ml.yuassana.Audio285187.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Only hand the playlist over if the service has none or is on this playlist
                boolean autoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Keep the current shuffle and repeat modes for the new playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist overrideOrSet = Audio285187_PlaylistManager.getPlaylist();
                if (overrideOrSet != null) {
                    playlist = overrideOrSet;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshSpinner();
            } else if ("com.evnelia.moba.ml.yuassana.Audio285187.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.evnelia.moba.ml.yuassana.Audio285187.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws on a STATUS string that is not a PlaylistStatus name. Only an
                    // expansion error needs a reaction here, namely stopping the refresh spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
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
        public void onReceive(Context context, Intent intent) {
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // The cache file is switched before the per-screen cache is loaded.
            cacheService.switchFile("audio_cache.dat");
            cacheService.loadCache("Audio285187_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingLoader = null;
        }
    };
}
