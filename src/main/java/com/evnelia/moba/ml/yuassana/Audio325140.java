/*
 * Shows a playlist of audio tracks in a RecyclerView above a control bar with play, pause,
 * previous, next, shuffle, repeat and seek controls, and drives a bound AudioService by sending it
 * start intents. The service reports back through local broadcasts, which AudioServiceReceiver
 * turns into control-bar updates. The playlist is either built at once from resource arrays or
 * obtained through the Audio325140_PlaylistManager service, which loads, expands and saves a JSON
 * file and answers through PlaylistManagerReceiver. onStart binds the player service and registers
 * the receivers, and onStop undoes both, so UI updates arrive only between those two calls. Repeat
 * and shuffle choices are stored in SharedPreferences and copied onto both this activity's
 * playlist and the service's.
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

public class Audio325140 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Ids for the managed dialogs. Showing DIALOG_GETTING_TRACK_INFO makes onPrepareDialog start
     * the metadata lookup, and the lookup's result then leads to DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context-menu group ids. onContextItemSelected dispatches on the group, and the item id
     * carries the track position. The values 1, 2 and 3 are also the type numbers passed to
     * setRingtoneWithPermission and the permission request codes handled in
     * onRequestPermissionsResult.
     */
    private static final int MENU_GROUP_AUDIO_SET_RINGTONE = 1;
    private static final int MENU_GROUP_AUDIO_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_AUDIO_SET_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 means the accent colour has not been resolved yet; onCreate fills it in from AppInfo. It
     * is later passed to AppInfo.getAppName when share text falls back to the app name.
     */
    int accentColor = -1;
    /**
     * True while the track-info dialog should be on screen. onPrepareDialog fills the dialog only
     * when this is set, the dialog's OK and cancel handlers clear it, and it survives recreation
     * through the saved instance state.
     */
    boolean showingTrackInfo;
    private boolean autoPlayFirst;
    /**
     * The track whose details are being fetched. It is set before DIALOG_GETTING_TRACK_INFO is
     * shown and cleared when results are shown or the lookup is cancelled. It is saved as a
     * parcelable so onCreate can tell that a lookup was in progress.
     */
    AudioItem pendingItem;
    private View trackInfoView;
    /**
     * Ringtone type (1 to 3) waiting on a permission answer; -1 means nothing is waiting. The
     * dialog listeners, onActivityResult and onRequestPermissionsResult read it to resume the
     * request, and every outcome resets it to -1.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist position paired with pendingPermissionRequest; it is reset to -1 at the same
     * points.
     */
    private int pendingTrackIndex = -1;
    /**
     * Track index taken from the launch intent's "AutoPlayTrack" extra; -1 means none. It is
     * consumed at most once, either in onServiceConnected or in refreshTrackList, and is then
     * reset so rebinding does not start the track again.
     */
    private int autoPlayTrack = -1;
    /**
     * Whether the track resource arrays need expanding by the playlist manager. It selects the
     * load path in onCreate and enables the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    private CacheSession playerSession;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Tints for the control bar; applyThemeColor recomputes both. The shuffle and repeat
     * indicators use activeTint when their mode is on and inactiveTint when it is off.
     */
    private int activeTint = 0xdfffffff;
    private int inactiveTint = 0xdfffffff;
    private int toolbarColor;
    private static boolean ready = true;
    /**
     * Last text written to the title view. It is compared with the no_track string to decide
     * whether a new title may overwrite it, and it is saved and restored across recreation.
     */
    private String statusText;
    /**
     * Set when the refresh animation was asked for before the options menu existed;
     * onCreateOptionsMenu replays the animation once refreshItem is found.
     */
    private boolean startProgressPending;
    private MenuItem refreshItem;
    private boolean configChanging;
    private AudioService service;
    /**
     * serviceBound is set only by the connection callback. serviceBindRequested marks a
     * bindService call that was issued but may not have connected yet; onStart and onStop check
     * both so that bind and unbind calls stay paired.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    /**
     * Feature switches. Each one gates both whether its context-menu entry is added and whether
     * the matching handler in onContextItemSelected acts.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private Toast toast = null;
    private AudioServiceReceiver serviceReceiver;
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private int rotation = -1;
    private Audio325140.CacheSyncTask cacheTask;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Whether the options menu keeps its refresh item. onCreate sets it for expandable playlists,
     * and it is saved in the instance state.
     */
    private boolean needRefreshAction;

    private boolean blinkState = false;

    /**
     * Lookup task for the track-info dialog. onDestroy and the progress dialog's cancel listener
     * cancel it, and showTrackInfo clears it once results arrive.
     */
    TrackInfoTask metadataTask;
    /**
     * Texts shown in the track-info dialog. showTrackInfo fills them, onPrepareDialog hides any
     * section whose text is empty, and they are saved so the dialog content survives recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * URI compared by isNewErrorPage. A live item whose URI equals this value skips the network
     * lookup, and the value is saved and restored across recreation.
     */
    volatile String lastBadPage;
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * A Handler created with no Looper argument binds to the thread that builds the activity.
     * Runnables posted from background callbacks therefore run on the UI thread, where dialogs may
     * be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Runs when the player service binds. It refreshes the control bar, restarts the blinking time
     * if this playlist is paused, then reconciles the two playlists and consumes any pending
     * autoplay request. When the service already holds a different non-empty playlist, neither
     * reconcile branch applies, so the other playlist keeps playing untouched.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (service != null && isServicePlayingPlaylist()
                    && service.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && service != null) {
                Playlist servicePlaylist = service.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service's list is the same playlist, the activity adopts the
                    // service's object and points the adapter at it. Both sides then share one
                    // current index and playback state, so rows show what the service is doing.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        service.startIndex = 0;
                        service.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service holds no tracks, so it is given this playlist. Play commands
                    // then index into the list the user sees.
                    service.setPlaylist(playlist);
                    service.startIndex = 0;
                    service.setAutoPlay(false);
                }
                // An explicit autoplay index wins over autoPlayFirst. Both flags are cleared so a
                // later rebind, for example after onStart, does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }
            // Indicators are drawn from the stored preferences rather than the service, so they
            // match the menu check marks that onPrepareOptionsMenu sets.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service is told to switch to the common cache file before this activity's
            // own cache file is loaded; the two calls run in that order.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.loadCache("Audio325140_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache session is dropped together with the connection, so nothing keeps using a
            // session from a service that has gone away.
            playerSession = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the current-time label between visible and invisible. stopBlinking
            // stops the timer and forces the label visible again, so it never stays hidden after
            // playback resumes.
            if (currentTimeView != null) {
                int visibility = blinkState ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Refreshes the seek bar and current-time label once, then re-posts itself after 1000 ms for
     * as long as the service reports playing. The chain ends on its own when playback stops, and
     * refreshPlaybackUi starts it again. A position of -1 is still passed to setProgress, but the
     * label shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (service != null) {
                if (seekBar != null) {
                    int currentPos = service.getPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        String timeString = TimeFormatter.format(currentPos);
                        setCurrentTimeText(timeString);
                    } else {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText("0:00");
                    }
                    boolean playing = service.isPlaying();
                    if (playing) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds share text as "title (artist, album, year)", leaving out empty parts and their
     * commas, then appends the URI for remote items. Example: title "Song", no artist, album
     * "Live", year "1999" gives "Song (Live, 1999)". When the title is empty, the URI alone is
     * used, without details. The result is wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else { // hasYear
                        title += year;
                    }
                    title += ")";
                }
                // The URI suffix is added only on this branch, where a title exists, and it is
                // separated by a space.
                if (item.isRemote()) { // if it's a stream
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri; // add the stream URI
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    title = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Package-level static wrappers that take the activity as a parameter and work on its fields.
     * The resetting ones each store a cleared value (0 or null) and return that same value.
     */
    static void showTrackInfo(Audio325140 activity, AudioItem item, TrackMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    static int resetTrackInfoScrollY(Audio325140 activity) {
        activity.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingItem(Audio325140 activity) {
        activity.pendingItem = null;
        return null;
    }

    static TrackInfoTask clearMetadataTask(Audio325140 activity) {
        activity.metadataTask = null;
        return null;
    }

    /**
     * Clears the task and pending item at once on the calling thread, then posts the dialog work
     * to the UI thread. The posted part removes the progress dialog, rebuilds the info texts and
     * shows DIALOG_TRACK_INFO, whose content onPrepareDialog fills from those texts.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    trackInfoTitle = "";
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = "";
                    trackInfoDescription = "";
                    // The objects are compared with ==, so only null or the very instance returned
                    // by TrackMetadata.empty() counts as having no metadata; such an item shows
                    // just its title.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String linefeed = System.getProperty("line.separator");
                        String metadataTitle = metadata.getStreamTitle();

                        trackInfoTitle = item.title;
                        // A non-empty stream title is placed after a blank line below the item
                        // title, giving "Title", an empty line, then the stream title.
                        if (metadataTitle.length() > 0) {
                            trackInfoTitle += linefeed + linefeed + metadataTitle;
                        }

                        // The status block is one line each for online or offline, current and
                        // unique listeners, peak listeners, maximum listeners and bitrate, joined
                        // with the platform line separator.
                        trackInfoShoutcast = metadata.online != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        trackInfoShoutcast += linefeed +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) +
                                linefeed +
                                getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) +
                                linefeed +
                                getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) +
                                linefeed +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    trackInfoDescription = item.description;
                    // The scroll position is reset so a new dialog opens at the top. A position
                    // restored from saved state is used only when the dialog is rebuilt without
                    // passing through here.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewErrorPage(item.uri);
                }
            });
        }
    }

    // Brings the service's playlist in line with a freshly loaded one
    private void syncServicePlaylist(Playlist playlist) {
        // Does nothing without a service or a list. If the service's list already matches, only
        // the playback state is copied. If the service plays a different playlist, the method
        // returns before calling setPlaylist, leaving the service's list in place. A null service
        // list goes straight to setPlaylist.
        if (service != null && playlist != null) {
            Playlist servicePlaylist = service.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // If the service's stored index does not point at its current item in the new
                    // list, the index is found again there, first by item and then by URI.
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service was on index 4 playing item X, and the reloaded list
                    // holds X at index 6. Index 4 no longer points at X, so indexOf gives 6 and
                    // the new list's cursor moves there.
                    if (currentTrackIndex == -1 ||
                            !AudioItem.areSame(playlist.getItem(currentTrackIndex), service.getCurrentItem())) {
                        AudioItem currentItem = service.getCurrentItem();
                        if (currentItem != null) {
                            currentTrackIndex = playlist.indexOf(currentItem);
                            if (currentTrackIndex == -1) {
                                // fall back to matching the item by its URI
                                currentTrackIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    // A recovered index is applied only if isValidIndex accepts it; otherwise the
                    // new list keeps its own current index.
                    if (playlist.isValidIndex(currentTrackIndex)) {
                        playlist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The new list takes over the service's play, pause or stop state, so rows and
                // savePlaybackState report what the service is actually doing.
                playlist.playbackState = service.getPlaybackState();
            }
            service.setPlaylist(playlist);
            service.startIndex = 0;
        }
    }

    /**
     * Background pass that brings each track's cache record into line with the files on disk and
     * with the service's playback. The activity field must be assigned before execute, because
     * doInBackground dereferences it without a null check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio325140 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean updateUi = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cachingAllowed = NetworkUtils.isCacheAllowed();
                boolean autoDownloadAllowed = NetworkUtils.isDownloadAllowed();
                if (activity.service != null) {
                    // When the service plays another playlist, each item is compared with
                    // AudioItem.empty() instead of the service's current item.
                    boolean playingPlaylist = activity.playlist.isSameAs(activity.service.getPlaylist());
                    AudioItem currentItem = playingPlaylist ? activity.service.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    // The loop checks isCancelled on every item, so the cancel(true) issued in
                    // onStop ends the pass between two items.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentItemPlaying = item.matches(currentItem);
                            if (activity.cacheService.isItemReady(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // A flagged item keeps its flag only when all of these hold:
                                    // caching is allowed, a cache service exists, the file name is
                                    // non-empty, and that file exists under getItemPath.
                                    if (!(cachingAllowed &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists())) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        updateUi = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingAllowed &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists()) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    updateUi = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when auto-download is
                                // allowed and the item is downloadable and not live. Items still
                                // marked PLAYING or STREAMING that are not the service's current
                                // track are set to STOPPED.
                                if (autoDownloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingPlaylist || !currentItemPlaying)) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    updateUi = true;
                                }
                            }
                            // The service's current track always gets its state from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused. Any other
                            // service state leaves the record untouched through continue.
                            if (playingPlaylist && currentItemPlaying) {
                                CacheItem.CacheState state;
                                if (activity.service.isPlaying()) { // if it's playing
                                    if (activity.service.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.service.isPaused()) { // if it's paused
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.cacheService.setItemState(uri, state);
                                updateUi = true;
                            }
                        }
                    }
                } else { // no audio service, so only the cache flags are updated
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isItemReady(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!(cachingAllowed &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists())) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        updateUi = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingAllowed &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists()) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    updateUi = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            // The flag is returned boxed, and onPostExecute unboxes it on the UI thread.
            return new Boolean(updateUi);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean updateUi = (Boolean)result;
            if (!isCancelled() && updateUi.booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Records the request first, so that dialog callbacks and permission results can resume it
     * later. Without storage-write permission, it either shows a rationale dialog whose OK asks
     * for the permission, or asks at once; the request code is the type, so
     * onRequestPermissionsResult can map it back. With permission, it sets the sound and clears
     * the pending values.
     */
    private void setRingtoneWithPermission(int type, int position) {
        pendingPermissionRequest = type;
        pendingTrackIndex = position;
        boolean hasPermission = (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED);
        if (!hasPermission) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel, or any button other than OK, drops the pending request, so a
                        // later result cannot act on a stale track index.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio325140.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showChoiceDialog(msg, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Maps the type number to RingtoneManager's constants: 1 is the ringtone, 2 the
            // notification sound and 3 the alarm sound. Any other number does nothing but still
            // clears the pending request.
            switch (type) {
                case 1:
                    setRingtoneFromTrack(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromTrack(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromTrack(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Turns the player service's broadcasts into UI updates. Every broadcast is ignored unless the
     * service holds this activity's playlist, so playback started elsewhere never changes this
     * screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServicePlayingPlaylist()) {
                return;
            }
            if ("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.STATE");
                intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
                // The state name must match an AudioService.PlaybackState constant. After the
                // switch, the adapter is always notified so the per-row state marks follow the
                // change.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Stopped:
                        // seekBar is set to null in onStop, so it is looked up again before use.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked only when it shows something other than no_track,
                        // so the "no track" text stays after a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Preparing:
                        if (service != null) {
                            String title = service.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED".equals(action)) {
                // The position arrives in the broadcast, so the seek bar and label update without
                // querying the service.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped and a real title is
                // showing, the new text is replaced by an empty string instead, matching the
                // Stopped handling above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (service != null) {
                    AudioService.PlaybackState state = service.getPlaybackState();
                    if (state == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.evnelia.moba.ml.yuassana.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title and is recorded in statusText, so it
                // stays until a state change overwrites it.
                String errMsg = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.ERROR_MESSAGE");
                if (errMsg != null) {
                    setTrackTitle(errMsg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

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
     * Handles replies from the playlist manager service: a loaded or expanded list replaces the
     * current one, a failed load falls back to expanding, and an expansion error stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.evnelia.moba.ml.yuassana.Audio325140.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the field is replaced, so it compares against the old list. It
                // is also true when the service holds no playlist, in which case the new list is
                // handed over below.
                boolean listeningToPlaylist = service != null &&
                        (service.getPlaylist() == null ||
                        service.getPlaylist().isSameAs(playlist));
                // Modes are read from preferences and put onto the incoming list, so a reload
                // keeps the user's shuffle and repeat choices.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio325140_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio325140.this.playlist = playlist;
                    Audio325140.this.playlist.repeatMode = repeatMode;
                    Audio325140.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio325140.this.playlist);
                    refreshTrackList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The list is written back through the manager right after loading, so the
                    // saved file carries the modes just applied.
                    savePlaylist();
                    if (listeningToPlaylist) {
                        service.setPlaylist(Audio325140.this.playlist);
                        service.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (service != null && isServicePlayingPlaylist()) {
                        AudioService.PlaybackState playbackState = service.getPlaybackState();
                        if (playbackState == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.evnelia.moba.ml.yuassana.Audio325140.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the list is rebuilt from the resource arrays. The
                // manager then answers with PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.evnelia.moba.ml.yuassana.Audio325140.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, except that nothing is saved and the blinker is
                // not restarted. The expansion itself was started with SAVE_AFTER_EXPANDING set.
                boolean listeningToPlaylist = service != null &&
                        (service.getPlaylist() == null ||
                        service.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio325140_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio325140.this.playlist = playlist;
                    Audio325140.this.playlist.repeatMode = repeatMode;
                    Audio325140.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio325140.this.playlist);
                    refreshTrackList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (listeningToPlaylist) {
                        service.setPlaylist(Audio325140.this.playlist);
                        service.startIndex = 0;
                    }
                }

                // Runs even when no playlist came back, so the refresh spinner never keeps turning
                // after an expansion ends.
                stopRefreshAnimation();
            } else if ("com.evnelia.moba.ml.yuassana.Audio325140.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.evnelia.moba.ml.yuassana.Audio325140.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status string must name a PlaylistStatus constant. Only ERROR_EXPANDING
                    // needs handling here, because only expansion starts the refresh animation.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored, so clicks on rows without a bound position do nothing.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Buttons show "playing" only if the service plays this activity's list. Exactly one of
        // play and pause is visible; the other is GONE.
        playing = playing && isServicePlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            int visibility = playing ? View.GONE : View.VISIBLE;
            playButton.setVisibility(visibility);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            int visibility = playing ? View.VISIBLE : View.GONE;
            pauseButton.setVisibility(visibility);
        }
    }

    /**
     * Sets the mode on this list and shuffles it when turning shuffle on. The service's list gets
     * the same mode but is shuffled only if its order differs from this list's, so a list already
     * in this order is not shuffled a second time. The choice is committed to preferences, and a
     * toast appears only for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's list may be the same object as this one after onServiceConnected adopted
        // it; the hasSameOrder check below covers that case.
        Playlist servicePlaylist = service != null ? service.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean playlistsMatch = false;
                if (playlist != null) {
                    playlistsMatch = servicePlaylist.hasSameOrder(playlist);
                }
                if (!playlistsMatch) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String modeName = mode.name();
                editor.putString("PLAYLIST_MODE", modeName);
                // commit writes synchronously, so getShuffleMode, called right after, already
                // reads the new value.
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            // Turning shuffle on keeps the current drawable and only applies the active tint; the
            // other cases reset the drawable and dim it.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and to this list, redraws the indicator, commits it under
     * REPEAT_MODE and shows the optional toast. Menu choices pass null as the message, so they
     * stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (service != null) {
            service.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String modeName = mode.name();
                editor.putString("REPEAT_MODE", modeName);
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // ONE_TRACK switches to the repeat-one icon, ALL_TRACKS uses the plain repeat icon
            // with the active tint, and OFF dims the plain icon.
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Picks the tints for the control bar. A colour of -1 means "derive it from the toolbar
     * theme's text colour"; if that theme cannot be resolved, activeTint keeps its previous value.
     * inactiveTint is the theme's secondary colour for that tint, or the same colour when there is
     * no theme.
     */
    private void applyThemeColor(int color) {
        // Set images tint color
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarTheme));
                activeTint = color;
            }
        } else {
            activeTint = color;
        }
        inactiveTint = activeTint;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveTint = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarTheme), activeTint);
        }

        ImageView imageView = null;

        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = null;
        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        // Both indicators get the inactive tint here. The next updateShuffleIndicator or
        // updateRepeatIndicator call tints them by their mode again.
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
    }

    /**
     * Views are looked up lazily and cached in fields, and a missing view makes the call a no-op.
     * onStop and playTrackAt clear some of these fields to force a fresh lookup.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the view is missing, because later title decisions and
        // the saved instance state rely on it.
        this.statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Turns a RingtoneManager type into its display name for error toasts. Any other type throws
     * IllegalArgumentException; this file only passes the three ringtone constants.
     */
    private String getRingtoneTypeName(int type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Asks the playlist manager to rebuild the list from the four track resource arrays. Before
     * the service starts, a playlist built from the key, the current modes and this class's name
     * is registered as the manager's current playlist. The reply comes as PLAYLIST_EXPANDED or
     * ERROR, and the refresh spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio325140.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Audio325140_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio325140/playlist_771580_688754_325140";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio325140_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID", R.array.Audio325140_track_files);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio325140_track_titles);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio325140_track_descriptions);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio325140_track_types);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", "Audio325140_playlist.json");
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Asks the manager to load the saved JSON file no older than maxAgeMillis. 86400000 ms, or 24
     * hours, is passed on normal starts and 0 while track info is shown or being restored. The
     * reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio325140.PlaylistManager.action.LOAD", null,
                this,
                Audio325140_PlaylistManager.class);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", "Audio325140_playlist.json");
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio325140.PlaylistManager.action.SAVE", null,
                this,
                Audio325140_PlaylistManager.class);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", "Audio325140_playlist.json");
        // The manager saves whatever list is registered as its current playlist, so this list must
        // be registered before the service starts.
        Audio325140_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write-settings screen. If access was
        // granted and a request is pending, the flow continues with the storage-permission step;
        // otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shared preference file holding the repeat and shuffle modes. The list position is kept
     * separately, in the activity's own getPreferences file.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.evnelia.moba.ml.yuassana.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name wins, defaulting to OFF. The fallback to the playlist, the service or OFF is
     * used only when getAppPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String defState = Playlist.RepeatMode.OFF.name();
            String repMode = prefs.getString("REPEAT_MODE", defState);
            repeatMode = Playlist.RepeatMode.valueOf(repMode);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (service != null) {
                repeatMode = service.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, for the PLAYLIST_MODE key with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String defState = Playlist.ShuffleMode.SEQUENTIAL.name();
            String playMode = prefs.getString("PLAYLIST_MODE", defState);
            shuffleMode = Playlist.ShuffleMode.valueOf(playMode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (service != null) {
                shuffleMode = service.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row (0 when there is none), the playlist's playback state
     * name and its current index in the activity's private preferences. Nothing is written when no
     * layout manager exists. refreshTrackList scrolls back to listIndex.
     */
    private void savePlaybackState() {
        int topIndex = 0;
        if (layoutManager != null) {
            topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topIndex == RecyclerView.NO_POSITION) {
                topIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topIndex);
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
     * True when the service holds a playlist that isSameAs this one; it does not check that audio
     * is actually playing.
     */
    private boolean isServicePlayingPlaylist() {
        boolean playing = service != null && playlist != null;
        if (playing) {
            playing = playlist.isSameAs(service.getPlaylist());
        }
        return playing;
    }

    private boolean canWriteSettings() {
        boolean hasAccess = true;
        // Before Android M (API 23), apps could write system settings without this special access,
        // so true is returned.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            hasAccess = Settings.System.canWrite(this);
        }
        return hasAccess;
    }

    private void showChoiceDialog(String msg,
                                  DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by the which argument; a back
        // press or outside touch goes to cancelListener.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // One Toast is reused, so quick repeated taps replace its text instead of queuing
            // several toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private boolean hasTelephony() {
        // Defaults to true when no TelephonyManager is available; only a reported PHONE_TYPE_NONE
        // means the device has no telephony.
        boolean result = true;
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * Checks, in order: external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and for ringtones the device has telephony. Each failure shows a
     * long toast. If all pass, SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setRingtoneFromTrack(int trackIndex, int type) {
        Context contextFinal = this;
        // See if we have writable external storage
        boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        if (!externalStorageAvailable) {
            String typeName = getRingtoneTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast toast = Toast.makeText(contextFinal, message, Toast.LENGTH_LONG);
            toast.show();
        } else {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.source.isLive()) {
                        String typeName = getRingtoneTypeName(type);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Tell the user we can't set a ringtone
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast toast = Toast.makeText(contextFinal, message, Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(contextFinal, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(contextFinal, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    private boolean isNewErrorPage(String originalUrl) {
        // True for any non-null URI that differs from lastBadPage. While lastBadPage is null,
        // every non-null URI counts as new.
        return originalUrl != null && !originalUrl.equals(lastBadPage);
    }

    private void startRefreshAnimation() {
        // Expanding the refresh action view shows the spinner. Without the menu item the request
        // is remembered, and onCreateOptionsMenu replays it.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressPending = false;
    }

    /**
     * Records the pending request and asks the user to open the system write-settings screen for
     * this package. The answer returns to onActivityResult with request code 50, which resumes
     * through setRingtoneWithPermission.
     */
    private void setWriteSettingsWithPermission(int type, int position) {
        pendingPermissionRequest = type;
        pendingTrackIndex = position;
        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.evnelia.moba.ml.yuassana"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        };
        showChoiceDialog(msg, listener, cancelListener);
    }

    /**
     * Creates the adapter the first time, with this activity as both click and context-menu
     * listener; afterwards it only swaps in the current list. It restores the saved scroll row and
     * then consumes a pending autoplay request.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio325140);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int topIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topIndex);
            }
        }
        if (playlist != null && service != null) {
            if (autoPlayTrack >= 0) {
                boolean listeningToPlaylist = playlist.isSameAs(service.getPlaylist());
                // Autoplay starts only if the service is stopped, or paused on another list, so
                // playback that is already running is not interrupted. Example: the service is
                // playing another list, not paused, so nothing starts but the request is still
                // cleared.
                if (service.isStopped() ||
                        (service.isPaused() && !listeningToPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                boolean listeningToPlaylist = playlist.isSameAs(service.getPlaylist());
                if (service.isStopped() ||
                        (service.isPaused() && !listeningToPlaylist)) {
                    playTrackAt(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * With no service playing this list, it resets the control bar to an empty state and disables
     * seeking. Otherwise it enables seeking, sets the bar's maximum to the track duration, fills
     * in the title and times, starts progressUpdater while playing and installs the seek listener.
     * The seek bar is looked up fresh each time because onStop clears it.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (service == null || !isServicePlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (service.hasTrack()) {
                    seekBar.setMax(service.getDuration());
                    // The title is replaced only when none is shown yet or it reads no_track, so
                    // error text and other messages stay.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        String title = service.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    int currentPos = service.getPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        String timeString = TimeFormatter.format(currentPos);
                        setCurrentTimeText(timeString);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int time = service.getDuration();
                    String timeString = time != -1 ? TimeFormatter.format(time) : "0:00";
                    setTotalTimeText(timeString);
                    boolean playing = service.isPlaying();
                    if (playing) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek the service, and only when it holds this
                        // list. The time label follows the drag either way.
                        if (fromUser) {
                            if (service != null) {
                                if (isServicePlayingPlaylist()) {
                                    service.seekTo(progress);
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
                updatePlayPauseButtons(service.isPlaying());
            }
        }
    }

    /**
     * Moves this list's cursor, then takes the item from the adapter at the same position, so the
     * position must be valid for the adapter. With a service, it hands over the list and sends a
     * play intent with TRACK_INDEX. If the service is not bound yet, it binds with that same
     * intent, and onServiceConnected refreshes the UI later.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (item != null) {
            if (service != null) {
                service.setPlaylist(playlist);
                service.startIndex = 0;
                service.setAutoPlay(false);
                Intent intent = new Intent(service.getPlayAction(),
                        null,
                        this,
                        service.getClass());
                intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", position);
                startService(intent);

                // Clearing the cached title view makes the next title update look the view up
                // again.
                titleView = null;
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    private void stopBlinking() {
        if (blinker != null) {
            // Acts only once the time view has been found; before that the timer is left alone.
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Inflates the control bar, wires the buttons and sets up the list. It restores saved state
     * and reads the autoplay extra, then gets the playlist in one of three ways: load it through
     * the manager, build it directly, or wait for a manager job that is already running. Finally
     * it takes the current display rotation and applies theme colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio325140_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // A stub that inflates nothing is hidden, so the layout does not reserve space for the
            // controls.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        // True when the track-info dialog was showing or a lookup was in progress. In that case
        // the playlist load uses a maximum age of 0.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadPage = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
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
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // The launch extra is read only on a fresh start, so recreation, for example on rotation,
        // does not play the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // If the manager is already loading or expanding, no second job is started. Only the
        // expandable flags are restored, and the spinner runs again if an expansion is in
        // progress.
        if (!Audio325140_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio325140_track_types,
                    R.array.Audio325140_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Lists that need no expansion are built here directly from the four resource
                // arrays, with the stored modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio325140/playlist_771580_688754_325140";
                Playlist.PlaylistExpander resources = expander.withResources(this,
                        R.array.Audio325140_track_files,
                        R.array.Audio325140_track_titles,
                        R.array.Audio325140_track_descriptions,
                        R.array.Audio325140_track_types);
                resources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resources.shuffleMode = getShuffleMode();
                resources.repeatMode = getRepeatMode();
                resources.id = getClass().getName();
                playlist = resources.build();
                refreshTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio325140_track_types,
                        R.array.Audio325140_track_files);
            }
            if (Audio325140_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        applyThemeColor(-1);
    }

    /**
     * The share item is forced onto the action bar, and the refresh item exists only for
     * expandable lists. Finding refreshItem here lets a spinner request from before the menu
     * existed start now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareVisible) {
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
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu opens and checks the radio items from the stored modes, so they
     * match the indicators even after the modes were changed through the buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem shuffleModeItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatModeItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatModeItemId = R.id.repeat_mode_single;
                        break;
                    default:
                }
                MenuItem repeatModeItem = repeatMenu.findItem(repeatModeItemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;

        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled =  true;
                break;
            // The scroll position is saved first, so refreshTrackList can return to it once the
            // expanded list arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (service != null) {
                    Intent intent = new Intent(service.getStopAction(),
                            null, this, service.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Builds share text from the service's now-playing text plus the URI of a remote
            // current item. Without a service track, it describes this list's current item
            // instead. If both yield nothing, it shares the app name.
            case R.id.share:
                String shareInfo = "";
                if (service != null && service.hasTrack()) {
                    String title = service.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        shareInfo = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = service.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareInfo.length() > 0) {
                            shareInfo += " ";
                        }
                        shareInfo += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareInfo = describeItem(playlist.getCurrentItem());
                }

                if (shareInfo.length() == 0) {
                    String appInfo = AppInfo.getAppName(this, accentColor);
                    shareInfo = getString(R.string.listening_to, appInfo);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareInfo);
                startActivity(shareIntent);
                handled = true;
                break;
            // Repeat choices are handled only when a playlist exists; otherwise the base class
            // gets the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                // handled stays false, so the base class also sees the shuffle items after the
                // mode has been set.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Each entry uses the track position as its item id and the action as its group, which
     * onContextItemSelected decodes. Track info is offered only for a non-null item, and ringtones
     * only on devices with telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(MENU_GROUP_AUDIO_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(MENU_GROUP_AUDIO_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(MENU_GROUP_AUDIO_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Menu items whose id is -1 belong to the base class and are passed straight to it.
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        if (groupId == MENU_GROUP_TRACK_INFO) {
            if (playlist != null) {
                // getItem is called without isValidIndex here, so the position must come from
                // onCreateItemContextMenu.
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    item.source.isLive();
                    // Only the item is stored here; onPrepareDialog for DIALOG_GETTING_TRACK_INFO
                    // starts the actual lookup.
                    pendingItem = item;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            case MENU_GROUP_AUDIO_SET_RINGTONE:
                if (ringtoneEnabled) {
                    // On API 23 and later, write-settings access is obtained first, then storage
                    // permission; each step resumes the same pending request.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        setWriteSettingsWithPermission(1, position);
                    }
                    return true;
                }
                break;
            case MENU_GROUP_AUDIO_SET_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        setWriteSettingsWithPermission(2, position);
                    }
                    return true;
                }
                break;
            case MENU_GROUP_AUDIO_SET_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        setWriteSettingsWithPermission(3, position);
                    }
                    return true;
                }
                break;
            // A missing playlist or item shows a toast. The switch then breaks out, and the method
            // still returns true.
            case MENU_GROUP_SHARE:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String shareInfo = describeItem(item);
                            if (shareInfo.length() == 0) {
                                shareInfo = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareInfo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            // Groups 11 to 19 are not added by onCreateItemContextMenu here; they act on the track at
            // the item-id position.
            case 11:
                // Download-then-play. A play intent carrying the track index, playlist id, manager
                // prefix, optional title and a pending load intent is wrapped in a PendingIntent.
                // It goes to the bound cache service, or else into a DOWNLOAD intent with AUTOPLAY
                // set. Live or non-downloadable items fall through the switch.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.source.isLive()) {
                        // Each PendingIntent gets its own request code from IdGenerator.next(),
                        // so the system doesn't treat it as the same intent and reuse one with
                        // different extras.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.evnelia.moba.ml.yuassana.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio325140_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio325140_PlaylistManager.buildLoadIntent(this, "Audio325140_playlist.json");
                        playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlay != null) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, true, pendingPlay);
                            } else {
                                Intent downloadIntent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            // Downloads without playing, either through the bound cache service or through a
            // DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(item.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            // Cancelling a download needs a bound cache service; without one the switch breaks
            // out.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only on the service's current track of this same playlist, so
            // another row's entry cannot stop unrelated playback.
            case 16:
                if (service != null && playlist != null
                        && playlist.isSameAs(service.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    service.startIndex = 0;
                    service.setAutoPlay(false);
                    startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
                    return true;
                }
                break;
            case 17:
                if (service != null && playlist != null
                        && playlist.isSameAs(service.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    service.startIndex = 0;
                    service.setAutoPlay(false);
                    startService(new Intent(service.getStopAction(), null, this, service.getClass()));
                    return true;
                }
                break;
            // Restart. The current track seeks to 0 and its stored progress is reset; any other
            // track only has its stored progress reset. The list is redrawn so progress marks
            // update.
            case 18:
                if (service != null && playlist != null) {
                    boolean restarted = false;
                    if (playlist.isSameAs(service.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        service.startIndex = 0;
                        service.setAutoPlay(false);
                        service.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        restarted = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(position), 0);
                        restarted = true;
                    }
                    if (restarted) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the cached file, through the bound service or with a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(item.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", item.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Reached when a group's conditions were not met and the switch broke out; the item still
        // counts as handled.
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio325140_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play gives the service this list and plays its current index, or 0 without a list. Previous
     * and next go to the service when it plays this list; otherwise they only move this list's
     * cursor and redraw the rows. Shuffle toggles. Repeat cycles OFF, then ONE_TRACK, then
     * ALL_TRACKS, then back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        Intent intent;
        int id = view.getId();
        if (id == R.id.play) {
            if (service != null) {
                service.setPlaylist(playlist);
                service.startIndex = 0;
                intent = new Intent(service.getPlayAction(),
                        null, this, service.getClass());
                int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (service != null) {
                intent = new Intent(service.getPauseAction(),
                        null, this, service.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (service != null) {
                intent = new Intent(service.getStopAction(),
                        null, this, service.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isServicePlayingPlaylist()) {
                intent = new Intent(service.getRewindAction(),
                        null, this, service.getClass());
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
            if (isServicePlayingPlaylist()) {
                intent = new Intent(service.getSkipAction(),
                        null, this, service.getClass());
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
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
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
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the request codes set in setRingtoneWithPermission. The pending request
        // is cleared after every result, granted or not, including codes passed to the base class.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the scroll position each time the activity leaves the foreground, so
        // refreshTrackList can restore it after a reload.
        savePlaybackState();

        configChanging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause clears the flag again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys match those read in onCreate. The dialog's scroll offset is captured only while it
     * is showing and its scroll view exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadPage);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onDestroy() {
        // Cancels an in-flight metadata lookup and drops the service reference when the activity
        // is destroyed.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        service = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isParentReachable() {
        return Audio325140.parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A first argument of -1 leaves the control bar's background unchanged. The second argument
     * goes to applyThemeColor, where -1 again means "use the toolbar theme's colour".
     */
    @Override
    protected void onToolbarSwatchReady(int type, int background) {
        if (type != -1) {
            toolbarColor = type;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(background);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            // The inflated view is kept in trackInfoView, because onPrepareDialog fills it and
            // onSaveInstanceState reads its scroll offset. Both OK and cancel clear
            // showingTrackInfo.
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and removes the
                // dialog, so no result can arrive and open the info dialog afterwards.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section (artist, album, year, status block, description) is shown only when its
        // text is non-empty; its heading, divider line and text are toggled together. The saved
        // scroll offset is applied in a posted runnable, after the description has been laid out.
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView text;
                        TextView albumText;
                        TextView yearText;

                        text = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (text != null) {
                            text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                        }

                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoArtist);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (albumText != null) {
                                albumText.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (yearText != null) {
                                yearText.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoShoutcast);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        text = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoDescription);
                                text.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Starts the lookup that matches the item. Live streams use a MetadataTask on the
                // URI. Non-live asset tracks use an AssetMetadataTask on the opened asset. Other
                // tracks use a FileInfoTask. Each reports through a callback holding this activity
                // and the item, and without a pending item an "unable to get info" runnable is
                // posted.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.source.isLive()) {
                        // A live stream whose URI equals lastBadPage skips the network lookup and
                        // shows the info dialog with TrackMetadata.empty(). Any other live stream
                        // starts a MetadataTask.
                        if (isNewErrorPage(item.uri)) {
                            pendingItem = item;
                            Audio325140MetadataDownloadCallback metadataListener = new Audio325140MetadataDownloadCallback(this, item);
                            MetadataTask task = new MetadataTask(metadataListener);
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        Audio325140TrackInfoLoadedCallback fileInfoListener = new Audio325140TrackInfoLoadedCallback(this, item);
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(fileInfoListener);
                            metadataTask = task;
                            try {
                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // The playlist folder, when set, is prefixed to the asset path:
                                // folder "audio" and URI "a.mp3" open "audio/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(uri);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio325140ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(fileInfoListener);
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Audio325140UnableToGetTrackInfoRunnable(this));
                    }
                }
                break;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable lists only: a manager in the EXPANDED state expands again, and one in the
        // SAVED state reloads the file with the 24-hour maximum age.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus whatNow = Audio325140_PlaylistManager.getStatus(this);
            if (whatNow == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (whatNow == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves the list on stop, unless the manager is already saving or expanding, so two writes
        // do not overlap.
        if (playlistExpandable) {
            if (!Audio325140_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds whenever a bind was issued, even if it never connected, which keeps the single
        // bindService from onStart paired.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        stopBlinking();
        // View references are dropped so that after a restart they are looked up again from the
        // current layout.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onStart() {
        // Binds to the player service with a START intent unless a bind is already pending. It
        // registers the three local receivers, each once, and then draws the control bar from
        // whatever state is known.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // start and bind to the audio service
            Intent intent = new Intent("com.evnelia.moba.ml.yuassana.audio.action.START",
                    null, this,
                    AudioService.class);
            intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (serviceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.evnelia.moba.ml.yuassana.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, serviceFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.evnelia.moba.ml.yuassana.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.evnelia.moba.ml.yuassana.Audio325140.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.evnelia.moba.ml.yuassana.Audio325140.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.evnelia.moba.ml.yuassana.Audio325140.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.evnelia.moba.ml.yuassana.Audio325140.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.evnelia.moba.ml.yuassana.Audio325140.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
