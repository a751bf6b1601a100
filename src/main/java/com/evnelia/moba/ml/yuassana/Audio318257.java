/*
 * Shows a playlist of audio tracks and drives playback through a bound AudioService. A control bar
 * mirrors the service state with a seek bar, time labels, title, play/pause buttons and shuffle
 * and repeat indicators. The playlist is either built at once from resource arrays in onCreate or
 * loaded, expanded and saved by the Audio318257_PlaylistManager service, which answers with local
 * broadcasts that PlaylistManagerReceiver turns into a new playlist shared with the service.
 * onStart binds the service and registers the receivers, onServiceConnected reconciles the
 * activity's playlist with the service's, and onStop saves, unbinds and unregisters. Row
 * context-menu group ids select actions such as setting a ringtone after a chain of permission
 * requests, sharing, showing a track-info dialog, or downloading and deleting cached copies.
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
import android.content.res.Resources;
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
 * Acts as click listener for the control buttons and as the row-click and row-context-menu
 * listener of the PlaylistAdapter, which refreshPlaylistAdapter constructs by passing this
 * activity three times.
 */
public class Audio318257 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Toolbar title
    private static final int TOOLBAR_TITLE_RES_ID = R.string.Audio318257_activity_title;

    // Name of the pref file for this activity
    static final String PREFS_FILE = "com.evnelia.moba.ml.yuassana.AudioActivity";

    /**
     * Context-menu group id for "set as ringtone"; inside the group the menu item id is the track
     * index. The same value is request type 1, which requestStoragePermission and
     * onRequestPermissionsResult map to RingtoneManager.TYPE_RINGTONE.
     */
    private static final int CONTEXT_RINGTONE_BASE_ID = 1;
    /**
     * Group id for "set as notification sound", which is also request type 2 (TYPE_NOTIFICATION).
     * The alarm, share and remaining actions use literal group ids 3, 4 and upward, matched in
     * onContextItemSelected.
     */
    private static final int CONTEXT_NOTIFICATION_BASE_ID = 2;

    // Request code for write settings permission
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    private static boolean enabledByDefault = true;

    // Toolbar colors
    private int toolbarColor;
    /**
     * -1 means not yet resolved; onCreate replaces it with AppInfo.getAccentColor, and the share
     * actions pass it to AppInfo.getAppName when building their fallback text.
     */
    int themeColor = -1;

    // Pending permission request (request type and track index)
    private int pendingPermissionType = -1;
    /**
     * The ringtone request carried across an asynchronous permission flow: type 1, 2 or 3 for
     * ringtone, notification or alarm sound, plus the track index; -1 in both means nothing is
     * pending. Both are set before any dialog or system request and reset on grant, denial, cancel
     * or a failed settings check.
     */
    private int pendingPermissionTrack = -1;

    // Activity helper instance for overriding isParentReachable()
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    // Player type
    private PlayerType playerType = PlayerType.STREAM;

    // Audio service
    private AudioService audioService;
    /**
     * Set by onServiceConnected and cleared by onServiceDisconnected and onStop; onStart and
     * playTrack consult it before deciding to bind.
     */
    private boolean serviceBound = false;
    /**
     * Set just before each bindService call and cleared only in onStop, so it stays true after the
     * connection arrives. onStart binds only when this flag and serviceBound are both false, which
     * prevents a second bind while one is still in flight.
     */
    private boolean serviceBinding = false;
    /**
     * Reconciles the activity with the service once bound: it publishes the service reference,
     * redraws the controls, restarts the pause blinker, merges the playlists and only then
     * performs any pending autoplay, so autoplay runs against the merged playlist.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and the service is taken from its serviceRef;
            // the result can still be null, which is why the later steps re-check audioService.
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioService = (AudioService)serviceBinder.serviceRef.get();
            serviceBound = true;

            // Now that service is bound, update UI to reflect
            // the current playing or paused status.
            refreshPlayerUi();

            // If the service is paused on our playlist, start the blinker.
            if (audioService != null) {
                // The blinker starts only when the service is paused on a playlist isSameAs ours;
                // a pause on some other playlist leaves the time label steady.
                if (isServicePlayingPlaylist()) {
                    if (audioService.getPlaybackState() ==
                            AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            // Now that service is connected, we can get our copy of the playlist.
            if (Audio318257.this.playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases follow. A missing or empty service playlist receives ours. A
                // playlist with the same content is adopted as our object, so index and state
                // changes made by the service appear in the list. Any other playlist is left
                // untouched and ours stays separate.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {

                    // Service playlist has not been initialized. Set it to ours.
                    audioService.setPlaylist(playlist);

                    // startIndex 0 and autoplay off hand the playlist over without the service
                    // starting playback on its own during binding.
                    audioService.startIndex = 0;

                    audioService.setAutoPlay(false);
                } else if (Audio318257.this.playlist.isSameAs(servicePlaylist)) {

                    // Use the service playlist object as ours.
                    Audio318257.this.playlist = servicePlaylist;

                    audioService.startIndex = 0;

                    audioService.setAutoPlay(false);

                    // Show the service playlist in the list view.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        // The adapter is pointed at the adopted object too, so the rows draw the
                        // instance whose current index the service updates.
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit track from the launching intent wins over a pending start at track
                // 0; both flags are reset here so the play happens once even if the service
                // connects again later.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators follow the saved preferences rather than the service's modes, since
            // the preferences are what the toggles write.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference, so null checks on it
            // still pass until onDestroy clears it.
            serviceBound = false;
        }
    };

    // Broadcast support
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Receivers are created and registered in onStart and unregistered and nulled in onStop; null
     * means not registered, which onStart relies on to avoid registering twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    // Progress bar and blinker support
    private SeekBar seekBar;
    /**
     * Views cached lazily by their setters; seekBar and titleView are nulled in onStop, and
     * titleView also in playTrack, so the next access looks them up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    /**
     * Blinks the current-time view, not the title view, while paused: each tick toggles its
     * visibility. blinkVisible starts false, so the first tick hides the view.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                    blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // Flipping after applying makes consecutive ticks alternate hidden and visible;
                // stopBlinking forces the view back to VISIBLE.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Pulls the service position once a second while it plays: each run repositions the seek bar
     * and label and re-posts itself only if isPlaying, so a pause or stop ends the loop until
     * refreshPlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // getPosition returns -1 when there is no position, which is shown as 0:00
                    // instead of being formatted.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posted on the seek bar so the next update runs on the UI thread that
                        // owns the views.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Last title passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether refreshes and broadcasts may overwrite or blank the title.
     */
    private String statusText;

    // Toast support
    private Toast toast = null;

    // Context menu and share options
    private boolean ringtoneEnabled = true;
    /**
     * Feature switches for the row context menu; each of the ringtone, notification, alarm and
     * share flags gates both the entry in onCreateItemContextMenu and its handler in
     * onContextItemSelected. shareMenuEnabled controls the toolbar share item instead.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    // Accent color
    private int accentColorLight = 0xdfffffff;
    /**
     * Both are set by applyThemeColors: the light color tints the transport buttons, title and
     * time labels, and the dark one tints the shuffle and repeat indicators in their off state.
     */
    private int accentColorDark = 0xdfffffff;

    // Playlist and playlist adapter
    protected RecyclerView recyclerView;
    /**
     * Assigned in onCreate from the audio_main layout; playTrack, refreshPlayerUi and the
     * receivers dereference recyclerView without a null check, so the view must exist there.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's playlist. It is replaced when the manager delivers a loaded or expanded
     * playlist and when onServiceConnected adopts an equal service playlist, so code should not
     * hold on to it across those events.
     */
    private Playlist playlist;

    // Expand the playlist upon restart?
    private boolean playlistExpandable;

    // Play on connect flag
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of
     * onServiceConnected and refreshPlaylistAdapter first runs with both a playlist and a service
     * consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    // Toggle flag
    private boolean blinkVisible = false;

    // Menu
    private MenuItem refreshMenuItem;

    // Handler
    private final Handler handler = new Handler();

    // Flags for determining whether progress wheel should be started
    // when refresh menu action is ready.
    private boolean progressActionPending;
    /**
     * needRefreshAction keeps the refresh item in the options menu and is true for expandable
     * playlists; progressActionPending records that the refresh animation was requested before the
     * menu item existed, so onCreateOptionsMenu starts it then. Both survive recreation through
     * the saved state.
     */
    private boolean needRefreshAction;

    // Config change flag
    private boolean retainingConfig;

    // Display rotation at creation
    private int displayRotation = -1;

    // True if cache service is bound to activity
    private boolean cacheServiceBound;

    // Cache service
    private AudioCacheService audioCacheService;

    // Cache session
    private CacheSession pendingCache;

    // Cache state sync task
    private PlaylistCacheSyncTask cacheTask;

    /**
     * Stores the AudioCacheService used directly by the download, cancel, reset-progress and
     * delete menu actions and by PlaylistCacheSyncTask; while it is null, the download and delete
     * actions start the cache service with an intent instead.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadCache("Audio318257_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingCache = null;
        }
    };

    // Last processed HTML
    volatile String lastBadHtml;

    // True if activity is currently showing track info dialog.
    boolean showingTrackInfo;

    // Variables and views for track information.
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog's description; onSaveInstanceState captures it and
     * onPrepareDialog scrolls back to it after layout.
     */
    int trackInfoScrollY;

    // Running track info task
    TrackInfoTask pendingTask;

    // Item whose track info is being retrieved
    AudioItem pendingItem;

    /**
     * Texts for the track-info dialog, written by showTrackInfo or restored in onCreate and read
     * by onPrepareDialog, which hides any section whose text is null or empty. showTrackInfo sets
     * artist, album and year to empty strings, so those sections stay hidden for dialogs it fills.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;


    //
    // Private static methods
    //

    // Analytics event name
    private static String getAnalyticsEventName() {
        // Lower-casing the prefix yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Static entry point that lets helper classes in the package reach the private instance
     * showTrackInfo, with the activity passed explicitly.
     */
    static void showTrackInfo(Audio318257 activity, AudioItem item, TrackMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }


    //
    // Private methods
    //

    // Builds "now playing" text for sharing
    private String buildNowPlayingText(AudioItem item) {
        // Example: title "Song", artist "Band", no album and year "1999" give "Song (Band, 1999)";
        // a remote item then gets a space and its uri appended. Without a title the uri alone is
        // used, and with a null item the listening_to template is filled with an empty string.
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;
                // The parenthesis is added only when at least one of artist, album or year is
                // non-empty, and commas go only between the parts that are present.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += item.artist;
                        if (hasAlbum) {
                            title += ", " + item.album;
                        }
                        if (hasYear) {
                            title += ", " + item.year;
                        }
                    } else if (hasAlbum) {
                        title += item.album;
                        if (hasYear) {
                            title += ", " + item.year;
                        }
                    } else if (hasYear) {
                        title += item.year;
                    }
                    title += ")";
                }
                nowPlaying += title;
                // The uri is appended for remote items only, and only in the titled branch;
                // untitled items already show their uri.
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                String filename = item.uri;
                if (filename != null && filename.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    // Requests permission to write to external storage for setting a ringtone.
    private void requestStoragePermission(int type, int track) {
        // Stored first because the grant result or the rationale dialog's answer arrives later and
        // still needs the type and track.
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                // Shown after an earlier denial; the positive button requests the permission with
                // the type as request code, so onRequestPermissionsResult can map the answer back.
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio318257.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // The negative button, or any other button value, abandons the
                                // request.
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else {
                // No explanation needed. Request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission granted. Set the requested sound type.
            switch(type) {
                // Permission already held, so the sound is set at once. Types outside 1 to 3 do
                // nothing here but still clear the pending request below.
                case 1:
                    setRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Clear pending request.
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    // Starts loading the saved playlist
    private void loadPlaylist(long maxAge) {
        // Asks the playlist manager service to read the saved JSON playlist, passing a maximum age
        // in milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast, and the latter makes the receiver expand the playlist instead.
        Intent loadIntent = new Intent("com.evnelia.moba.ml.yuassana.Audio318257.PlaylistManager.action.LOAD", null,
            this, Audio318257_PlaylistManager.class);
        loadIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", "Audio318257_playlist.json");
        loadIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    // Requests permission to write to system settings.
    private void requestWriteSettingsPermission(int type, int track) {
        // First step of the chain when the app may not write system settings: after confirmation
        // the system settings screen opens for this package, and onActivityResult continues with
        // requestStoragePermission if writing became allowed.
        pendingPermissionType = type;
        pendingPermissionTrack = track;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI narrows the settings screen to this app's entry.
                        intent.setData(Uri.parse("package:com.evnelia.moba.ml.yuassana"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    // Shows the track info dialog
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Retrieval is finished, so the task and item are released before the dialog is built;
        // onSaveInstanceState then no longer saves an item as pending.
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            // Posting moves the dialog work onto the handler's looper, the thread that constructed
            // the activity, whatever thread delivers the metadata.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dismisses the "getting track info" progress dialog before the result dialog
                    // opens.
                    removeDialog(3);

                    // Format listener information
                    if (metadata != null && metadata != TrackMetadata.empty()) {

                        // Set description text
                        String CRLF = System.getProperty("line.separator");
                        // Example: item title "Radio One" and stream title "Artist - Song" produce
                        // "Radio One", an empty line, then "Artist - Song".
                        trackInfoTitle = item.title;
                        if (metadata.getStreamTitle().length() > 0) {
                            trackInfoTitle += CRLF + CRLF + metadata.getStreamTitle();
                        }

                        // Set shoutcast text
                        trackInfoShoutcast = getString(metadata.online != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast += CRLF;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners));
                        trackInfoShoutcast += CRLF;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners));
                        trackInfoShoutcast += CRLF;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners));
                        trackInfoShoutcast += CRLF;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate));
                    } else {
                        // Set description text
                        trackInfoTitle = item.title;

                        // Set shoutcast text
                        trackInfoShoutcast = "";
                    }

                    // Set unused properties to empty
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    // Set description property
                    trackInfoDescription = item.description;

                    // Reset and show the track info dialog
                    trackInfoScrollY = 0;
                    // The flag must be set before showDialog because onPrepareDialog fills the
                    // views only while showingTrackInfo is true; the scroll reset makes a newly
                    // shown track start at the top.
                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    // Set the indicator image and tint to reflect the current shuffle mode.
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

        // SEQUENTIAL and any unexpected mode restore the shuffle icon with the dark tint; SHUFFLE
        // only switches the tint to the light color and keeps the current drawable.
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int tint = 0;
            switch (mode) {
                case SEQUENTIAL:
                    tint = accentColorDark;
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    tint = accentColorLight;
                    indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    tint = accentColorDark;
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Sets the shuffle mode values in both playlists.
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String toastText) {
        // The local playlist is reordered when shuffle turns on; turning it off changes only the
        // mode field and keeps the current order.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ?
            audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service copy is reshuffled when there is no local playlist, or when
                // hasSameOrder reports that its order differs from the local one.
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // Stored as the enum name; getSavedShuffleMode parses it back with valueOf, so
                // renaming an enum constant invalidates saved values.
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                // commit writes to disk before returning, so the choice is persisted immediately.
                prefsEditor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    // Updates the visual state of the repeat button
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // OFF and unexpected modes show the repeat icon in the dark tint; ONE_TRACK shows the
        // repeat-one icon and ALL_TRACKS the repeat icon, both in the light tint.
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int tint = 0;
            switch (mode) {
                case OFF:
                    tint = accentColorDark;
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    tint = accentColorLight;
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    tint = accentColorLight;
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    tint = accentColorDark;
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Sets the repeat mode.
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // Set playlist mode.
        if (audioService != null) {
            // Set on both sides because the service and the activity may hold different playlist
            // objects.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update indicator icon.
        updateRepeatIndicator(mode);

        // Save repeat mode to preferences.
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // Saved under REPEAT_MODE as the enum name and read back by getSavedRepeatMode.
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        // Show toast.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * One listener handles both buttons, told apart by the which argument; dismissing with back or
     * an outside touch reaches only cancelHandler.
     */
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelHandler) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, handler)
            .setNegativeButton(android.R.string.cancel, handler)
            .setOnCancelListener(cancelHandler)
            .create()
            .show();
    }

    /**
     * Pause is shown only while the service plays our playlist; otherwise play is shown, so a
     * service busy with another playlist leaves this screen offering play.
     */
    private void updatePlayPauseButtons(boolean playing) {

        // Set visibility of play and pause buttons
        // Play, if visible, is always at same position as pause,
        // and they cannot be visible at the same time.
        boolean showPause = playing && isServicePlayingPlaylist();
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

    // Returns true if the cached file exists on local storage.
    private boolean isCachedFileAvailable(String fileName) {
        // True only when the cache service is connected, the name is non-empty and a file exists
        // at the service's path for it; PlaylistCacheSyncTask calls this from its background
        // thread.
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    // Returns true if the html argument has not already been processed.
    private boolean hasNewHtml(String html) {
        // False for null; otherwise true unless the text equals lastBadHtml, which lets
        // onPrepareDialog skip fetching metadata for that uri.
        return html != null && !html.equals(lastBadHtml);
    }

    // Gives the loaded playlist the service's current track and state, then passes it to the service.
    private void setOriginalPlaylistIfBound(Playlist newPlaylist) {
        // Hand-over of a freshly loaded or expanded playlist. If the service is on something that
        // matches neither our current playlist nor the new one, it belongs elsewhere and nothing
        // changes. Otherwise the new playlist takes over the service's current position and
        // playback state and is then given to the service with startIndex 0.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Example: the service plays item X at index 4, but the reloaded list has X at
                    // index 2. getItem(4) is not X, so indexOf finds 2, or indexOfUri does if X is
                    // a different object with the same uri; a -1 result leaves the new playlist's
                    // index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service index is trusted only when its item in the new playlist is the
                    // one the service is playing; otherwise the current item is looked up in the
                    // new playlist, first by item and then by source.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied whenever the service had a playlist, including when it already matched
                // ours and the index step was skipped.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist at all, which then simply receives the
            // new one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    // Shows a toast with the specified text
    private void showToast(String toastText) {
        // One Toast is created lazily and reused; each call resets its text and shows it again.
        if (toastText != null && toastText.length() > 0) {
            // Lazy initialization
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            // Show the toast if initialization succeeded.
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    // Sets accent colors
    private void applyThemeColors(int accentColor) {

        // If no accent color is given, take it from the toolbar theme.
        if (accentColor == 0xffffffff) {
            int attrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, attrId));
                accentColorLight = accentColor;
            }
        } else {
            accentColorLight = accentColor;
        }
        // The dark accent defaults to the light one and is replaced by the theme's secondary
        // color, derived from the light accent, when the toolbar theme resolves.
        accentColorDark = accentColorLight;
        int attrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (attrId != 0) {
            accentColorDark = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, attrId), accentColorLight);
        }

        // Light accent for play, pause, title, both time labels, previous and next; dark accent
        // for the two indicators, which updateShuffleIndicator and updateRepeatIndicator later
        // retint according to their mode.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColorLight, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColorLight, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColorLight);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColorLight);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColorLight, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColorLight, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColorDark, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColorDark, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColorLight);
        }
    }

    // Calls the set ringtone service
    private void setRingtone(int trackIndex, int type) {
        // Checks in order: external storage mounted, a playlist, a valid track, a non-live item
        // and, for ringtones only, a phone radio. When all pass, SetRingtoneService receives the
        // item, the playlist folder and the type, and the method returns; each failure shows a
        // long toast instead.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            // Get the playlist
            if (playlist != null) {

                String error = null;
                AudioItem item = null;
                // An out-of-range index leaves item null, which produces the "could not get
                // selected item" toast.
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // Cannot set from live stream or if phone service is unavailable.
                    if (item.source.isLive()) {
                        error = getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(type));
                    } else if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        // A device without telephony can still set notification and alarm sounds;
                        // only the ringtone type is refused.
                        error = getString(R.string.unable_to_set_ringtone_on_wifi);
                    } else {
                        // Call the set ringtone service
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                        return;
                    }
                } else {
                    error = getString(R.string.error_could_not_get_selected_item);
                }
                if (error != null && error.length() > 0) {
                    Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                }
            } else {
                String error = getString(R.string.error_no_playlist);
                Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            }
        } else {
            // External storage unavailable
            String text = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    // Sets the total time view
    private void setTotalTimeText(String timeString) {

        // Looked up on first use; nothing happens if the layout has no such view.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    // Starts playback of the specified track through the audio service.
    private void playTrack(int trackIndex) {
        // The local current index is set first, so the selection changes even when the service is
        // missing. The item is read through the adapter, and a missing adapter or service skips
        // playback. Otherwise the playlist is handed to the service with autoplay off and the play
        // action carries the index.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // Get the selected item or quit if not set.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ?
            (AudioItem) adapter.getItem(trackIndex) : null;
        if (selectedItem != null && audioService != null) {

            // Pass the playlist to the audio service.
            audioService.setPlaylist(Audio318257.this.playlist);

            audioService.startIndex = 0;

            audioService.setAutoPlay(false);

            // Call the audio service
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clear the title view field so it is looked up again.
            titleView = null;

            // If service was not bound, bind it now.
            // Otherwise, ensure UI is in correct state.
            if (!serviceBound) {
                // Binds with the same play intent; serviceBinding keeps onStart from binding
                // again, and the UI refresh then happens in onServiceConnected instead of here.
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    // Sets the current time view
    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    // Returns a localized version of the specified ringtone type name.
    private String getRingtoneTypeName(int type) {
        // Throws IllegalArgumentException for any value other than the three RingtoneManager
        // types; the callers pass only those.
        int res = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(res);
    }

    // Sets the title text on the music controls view.
    private void setTrackTitle(String title) {
        // Save the current title so it can be restored.
        statusText = title;
        // statusText is updated even when the view is missing, so the title is kept and saved
        // until the view exists.
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    // Starts an intent to expand the playlist
    private void expandPlaylist() {
        // Starts a rebuild of the playlist from the resource arrays. A playlist built by an
        // expander carrying only key, saved modes and the class name as id is published in the
        // manager's shared slot, then the EXPAND request names the four arrays and asks for a save
        // afterwards. PlaylistManagerReceiver reads the result from the same slot on
        // PLAYLIST_EXPANDED.
        Intent expandIntent;
        expandIntent = new Intent("com.evnelia.moba.ml.yuassana.Audio318257.PlaylistManager.action.EXPAND", null,
            Audio318257.this.getApplicationContext(), Audio318257_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio318257.this);
        expander.key = "Audio318257/playlist_771580_688754_318257";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.id = Audio318257.this.getClass().getName();
        Audio318257_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio318257_track_files);
        expandIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio318257_track_titles);
        expandIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio318257_track_descriptions);
        expandIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio318257_track_types);
        expandIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", "Audio318257_playlist.json");
        expandIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // Starts the refresh animation, or marks it pending until the options menu exists.
        updateRefreshMenuItem();
    }

    // Update display of playlist
    private void refreshPlaylistAdapter() {

        // Nothing to do before onCreate has found the recycler view.
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as its listeners; later calls only
        // point it at the current playlist object.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio318257));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is this activity's own private file, separate from PREFS_FILE; listIndex
        // is written by savePlaybackState and defaults to 0, the top of the list.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        // Apply the autoplay setting.
        if (playlist != null && audioService != null) {

            boolean bindPending = false;
            // Autoplay is applied only when it would not interrupt: the service is stopped, or
            // paused on another playlist. Example: the service is paused on this same playlist, so
            // nothing plays, yet autoPlayTrack is still reset to -1.
            if (autoPlayTrack >= 0) {
                boolean isActivePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !isActivePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                bindPending = true;
            } else if (autoPlayPending) {
                boolean isActivePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !isActivePlaylist) {
                    playTrack(0);
                }
                bindPending = true;
            }
            // The pending flag is cleared only if one of the branches above took a request.
            autoPlayPending = bindPending ? false : autoPlayPending;
        }
    }

    // Gets the shuffle and repeat preferences
    private SharedPreferences getModePreferences() {
        // Mode preferences live in the shared PREFS_FILE, so every instance of this activity reads
        // the same shuffle and repeat choices.
        return getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
    }

    // Returns the saved repeat mode, falling back to the playlist, the
    // service or OFF.
    private Playlist.RepeatMode getSavedRepeatMode() {
        // When the key is missing, the default OFF name makes valueOf return OFF, so the playlist,
        // service and OFF fallbacks below apply only when no preferences object is returned. A
        // stored string that is not a constant name makes valueOf throw IllegalArgumentException.
        Playlist.RepeatMode mode = null;
        SharedPreferences shuffleMode = getModePreferences();
        if (shuffleMode != null) {
            mode = Playlist.RepeatMode.valueOf(shuffleMode.getString(
                "REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()
            ));
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            return Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    // Returns the saved shuffle mode, falling back to the playlist, the
    // service or SEQUENTIAL.
    private Playlist.ShuffleMode getSavedShuffleMode() {
        // Same scheme as getSavedRepeatMode, with key PLAYLIST_MODE and default SEQUENTIAL.
        Playlist.ShuffleMode mode = null;
        SharedPreferences shuffleMode = getModePreferences();
        if (shuffleMode != null) {
            //Now set the shuffle mode
            mode = Playlist.ShuffleMode.valueOf(shuffleMode.getString(
                "PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()
            ));
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    // Save the list position and playback state for resume.
    private void savePlaybackState() {

        // Ensure layout view manager is initialized.
        if (layoutManager != null) {

            // Get first completely visible item in playlist view, or the
            // first item if none is completely visible.
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION occurs when no row is completely visible, for example in an empty list,
            // and is saved as 0.
            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }

            // Save list index for resume
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstItem);

                    // Save current state information for resume
                    if (playlist != null) {
                        // The playback state name and current index are stored next to the scroll
                        // position for resume.
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    // Returns true if the audio service is using this activity's playlist.
    private boolean isServicePlayingPlaylist() {
        // Requires the service, a local playlist and isSameAs between the two; many UI paths use
        // this to ignore a service busy with another playlist.
        return audioService != null &&
            playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API level M there is no runtime check for writing settings, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager)
            getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as available; PHONE_TYPE_NONE, a device without a
        // voice radio, counts as unavailable and hides the ringtone menu entry.
        return telephonyManager == null ||
            telephonyManager.getPhoneType() !=
            TelephonyManager.PHONE_TYPE_NONE;
    }

    // Starts the refresh progress on the action bar, or defers it
    // until the refresh menu item is available.
    private void updateRefreshMenuItem() {
        // With the menu item present its action view is expanded now and nothing stays pending;
        // otherwise progressActionPending asks onCreateOptionsMenu to do it.
        boolean startAnimation = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startAnimation = false;
        }
        progressActionPending = startAnimation;
    }

    // Stops the refresh progress animation on the action bar.
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even without a menu item, so a later menu creation does not restart the
        // animation.
        progressActionPending = false;
    }

    /* Refreshes the seek bar, times, title and play/pause buttons.*/
    private void refreshPlayerUi() {
        // The seek bar is looked up again on every call, and nothing changes if it is missing.
        // When the service plays our playlist, the bar is enabled and sized to the track, the
        // times and title are filled and a seek listener is attached; otherwise the controls fall
        // back to an idle state.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            if (audioService != null && isServicePlayingPlaylist()) {

                seekBar.setEnabled(true);

                // Without a loaded track only the progress is reset; the time labels keep their
                // text.
                if (audioService.hasTrack()) {

                    // Set progress bar from audio service
                    seekBar.setMax(audioService.getDuration());

                    // Set track title
                    if (titleView == null ||
                            statusText == null || statusText.equals(getString(R.string.no_track))) {
                        // The title is replaced only when the view was never looked up or the
                        // saved text is null or no_track, so a title set by a broadcast is kept.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Set current time
                    String currentTimeText;
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTimeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTimeText(currentTimeText);

                    // Set total time
                    String totalTimeText;
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        totalTimeText = TimeFormatter.format(duration);
                    } else {
                        totalTimeText = "0:00";
                    }
                    setTotalTimeText(totalTimeText);

                    // Restarts the one-second progress loop, which stopped itself when playback
                    // paused.
                    if (audioService.isPlaying()) {
                        // Post a delayed timer to update the play position and seekbar
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on every refresh.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        // fromUser limits seeking to drags, so the programmatic setProgress calls
                        // of the progress loop and broadcasts send no seeks back. The label
                        // follows a drag in any case, but only our own playlist is actually
                        // seeked.
                        if (fromUser && audioService != null) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            // Make playing time follow the seek bar
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());

                return;
            }

            // Idle state: a disabled bar at zero, the play button, 0:00 times and the no_track
            // title.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));

            // Stop the time blinker and keep the time visible
            stopBlinking();

            // Make sure no item is marked as playing
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            // Redraws the rows so none is still marked as playing.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    // Start the playlist save operation for this activity
    private void savePlaylist() {
        // Publishes the playlist in the manager's shared slot and asks it to save under the same
        // file name that load and expand use.
        Intent saveIntent = new Intent("com.evnelia.moba.ml.yuassana.Audio318257.PlaylistManager.action.SAVE", null,
            this, Audio318257_PlaylistManager.class);
        saveIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", "Audio318257_playlist.json");
        Audio318257_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void stopBlinking() {
        // Stops only once the time view has been looked up; the view is then forced visible
        // because the blinker may have left it hidden.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // A class that defines the broadcast receiver for our activity.
    public class AudioServiceReceiver extends BroadcastReceiver {

        // The receiver method
        @Override
        public void onReceive(Context context, Intent intent) {

            // Every action is dropped unless the service plays our playlist, so errors and text
            // changes from another playlist's playback do not reach this screen.
            String action = intent.getAction();

            // Ignore broadcasts unless the service is using our playlist.
            if (!isServicePlayingPlaylist()) {
                return;
            }

            if ("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED".equals(action)) {

                // The state extra must be a PlaybackState name; valueOf throws on a null or
                // unknown value.
                String stateString = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.STATE");
                intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // A new track is starting: title from the service, pause button shown,
                    // blinking stopped and the position zeroed.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // A pause keeps the position but starts blinking the current-time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        // seekBar may be null after onStop, so it is looked up again before being
                        // zeroed.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked unless it already reads no_track; a null statusText
                        // leaves it as it is.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // A full refresh resets the bar's maximum for the track and restarts the
                        // progress loop.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so the playing marker follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    // A missing extra counts as position 0, shown as 0:00.
                    int seekPosition = intent.getIntExtra(
                        "com.evnelia.moba.ml.yuassana.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }

            } else if ("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                final String nowPlayingText = intent.getStringExtra(
                    "com.evnelia.moba.ml.yuassana.extra.NOW_PLAYING_TEXT");

                String titleText = nowPlayingText;
                // Empty text shows no_track; while the service is stopped a non-empty text blanks
                // the title instead, unless it currently reads no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    titleText = getString(R.string.no_track);
                } else {

                    // Blank the title while stopped, unless it shows "No track"
                    if (audioService != null &&
                            audioService.getPlaybackState() ==
                                    AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            titleText = "";
                        }
                    }
                }
                setTrackTitle(titleText);

            } else if ("com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.evnelia.moba.ml.yuassana.broadcast.ERROR".equals(action)) {
                // Service errors are shown in the title field; a missing message leaves the title
                // unchanged.
                String errorText = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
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
            if (!"com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.evnelia.moba.ml.yuassana.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's load, expand and error results to the activity and, when the
     * service is not busy with another playlist, to the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evnelia.moba.ml.yuassana.Audio318257.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service follows the new playlist if
                // it has none or is on a playlist equal to the old local one.
                boolean bindWithService = audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                // Retrieve the repeat and shuffle values from saved prefs.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                // Modes are read before the playlist reference changes and then written onto the
                // loaded object, so saved preferences override the modes stored in the file.
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // Set our playlist reference to the loaded playlist.
                Playlist localPlaylist = Audio318257_PlaylistManager.getCurrentPlaylist();
                if (localPlaylist != null) {
                    // The loaded playlist comes from the manager's shared slot rather than from
                    // the intent; a null slot leaves everything unchanged.
                    playlist = localPlaylist;

                    // Restore the repeat and shuffle values.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Set the original playlist and copy state flags if service is bound.
                    setOriginalPlaylistIfBound(playlist);

                    // Refresh UI
                    refreshPlaylistAdapter();

                    // Apply repeat and shuffle states to indicators.
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // Save the playlist
                    savePlaylist();

                    // Synchronize the audio service playlist.
                    if (bindWithService) {
                        // Pass the playlist to the audio service.
                        audioService.setPlaylist(Audio318257.this.playlist);

                        audioService.startIndex = 0;
                    }

                    // Redrawn after the service received the new playlist, so
                    // isServicePlayingPlaylist compares against the new object.
                    refreshPlayerUi();

                    // If the service is paused on our playlist, start the blinker.
                    if (audioService != null) {
                        if (isServicePlayingPlaylist()) {
                            if (audioService.getPlaybackState() ==
                                    AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }

            } else if ("com.evnelia.moba.ml.yuassana.Audio318257.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No loaded playlist was delivered, so it is rebuilt from the resource arrays
                // instead.
                expandPlaylist();
            } else if ("com.evnelia.moba.ml.yuassana.Audio318257.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same reconciliation as PLAYLIST_LOADED, without the save, because expandPlaylist
                // already asked for saving after expansion, and without the blinker restart; the
                // refresh animation stops even when no playlist arrived.
                boolean bindWithService = audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                // Retrieve the repeat and shuffle values from saved prefs.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // Set our playlist reference to the expanded playlist.
                Playlist localPlaylist = Audio318257_PlaylistManager.getCurrentPlaylist();
                if (localPlaylist != null) {
                    playlist = localPlaylist;

                    // Restore the repeat and shuffle values.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Set the original playlist and copy state flags if service is bound.
                    setOriginalPlaylistIfBound(playlist);

                    // Refresh UI
                    refreshPlaylistAdapter();

                    // Apply repeat and shuffle states to indicators.
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // Synchronize the audio service playlist.
                    if (bindWithService) {
                        // Pass the playlist to the audio service.
                        audioService.setPlaylist(Audio318257.this.playlist);

                        audioService.startIndex = 0;
                    }
                }

                // Stop the progress indicator animation.
                stopRefreshAnimation();
            } else if ("com.evnelia.moba.ml.yuassana.Audio318257.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.evnelia.moba.ml.yuassana.Audio318257.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error stops the refresh animation; save and load errors are
                // left alone here. A status that is not a PlaylistStatus name makes valueOf throw.
                String status = intent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:

                            // Stop the progress indicator animation.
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


    //
    // ActionBarActivity methods
    //

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics use the same title string resource as the toolbar.
        return getString(R.string.Audio318257_activity_title);
    }

    // When recording analytics, record this as an audio activity.
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // Returns a string array of parent class names to be used for recursive traversal of
    // parent activities for the activity backstack.
    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        // Parent class names come from the activity_000_classes string array resource.
        return resources.getStringArray(R.array.activity_000_classes);
    }

    // Returns that this is not a detail activity.
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    // Determines whether the parent activity is reachable from this activity and therefore
    // whether the Up button should be displayed.
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" argument.
        return activityHelper.isReachable(this, "material");
    }

    // Toolbar is enabled for this activity
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Return from the write-settings screen: if writing is now allowed and a request is
        // pending, the chain continues with the storage permission; otherwise the request is
        // dropped.
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST_CODE:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 &&
                            pendingPermissionTrack != -1) {
                        requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }

        // Call base class implementation
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Call base class implementation
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        // Play hands our playlist to the service, even a null one, and plays our current index or
        // 0 with player type 0; without a service it does nothing.
        if (viewId == R.id.play) {
            if (audioService != null) {
                // Pass the playlist to the audio service.
                audioService.setPlaylist(playlist);

                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);

                startService(intent);

                // Analytics event name and title (results unused).
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // When the service plays our playlist it is told to rewind; otherwise only the local
            // selection moves back and the rows are redrawn, without starting playback.
            if (isServicePlayingPlaylist()) {
                Intent intent = new Intent(audioService.getRewindAction(),
                        null, this, audioService.getClass());
                startService(intent);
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
        } else if (viewId == R.id.next) {
            // Mirrors the previous button, using the skip action or a manual advance of the local
            // playlist.
            if (isServicePlayingPlaylist()) {
                Intent intent = new Intent(audioService.getSkipAction(),
                        null, this, audioService.getClass());
                startService(intent);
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
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles relative to the saved mode: SEQUENTIAL becomes SHUFFLE, and anything else
            // becomes SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new mode.
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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
                default:
                    break;
            }
        }
    }

    // Overridden in order to handle the group ID (as well as item ID) in the selection.
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Rows add their items with the action as group id and the track index as item id; -1
        // carries no track, so the base class handles it.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        switch(item.getGroupId()) {

            // Ringtone, notification and alarm share one flow: with write-settings allowed it goes
            // straight to the storage permission, otherwise write-settings is asked for first. The
            // sound itself is set later by SetRingtoneService.
            case CONTEXT_RINGTONE_BASE_ID:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                    return true;
                }
                break;
            case CONTEXT_NOTIFICATION_BASE_ID:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                    return true;
                }
                break;
            // Shares text for the pressed row rather than the playing track, falling back to the
            // app-name template when the text is empty.
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {

                            String nowPlaying = buildNowPlayingText(selectedItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to,
                                    AppInfo.getAppName(this, themeColor));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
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
            // Track info stores the row's item and opens the progress dialog, whose
            // onPrepareDialog starts the retrieval task. The selection counts as handled even
            // without a playlist.
            case 6:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        selectedItem.source.isLive();
                        pendingItem = selectedItem;
                        showDialog(3);
                    }
                }
                return true;
            case 11:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isDownloadable()) {
                        boolean online = selectedItem.source.isLive();

                        // Live streams cannot be downloaded.
                        if (!online) {
                            // A fresh request code keeps each PendingIntent distinct, since the
                            // system treats PendingIntents whose intents differ only in extras as
                            // the same when their request codes match.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String itemTitle = selectedItem.title;

                            // Intent that plays the item once it has been downloaded.
                            Intent playIntent = new Intent(
                                "com.evnelia.moba.ml.yuassana.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class
                            );
                            // The play intent replays this row later, carrying the index, playlist
                            // id, manager prefix, title and a PendingIntent that reloads the saved
                            // playlist.
                            playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio318257_PlaylistManager.getPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TITLE", itemTitle);
                            }

                            // Get load intent for playlist.
                            Intent loadIntent = Audio318257_PlaylistManager.createLoadIntent(
                                this, "Audio318257_playlist.json");
                            playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent downloadIntent = PendingIntent.getService(
                                this,
                                requestCode,
                                playIntent,
                                0
                            );
                            // With the cache service connected the download is requested directly;
                            // otherwise the cache service is started with a DOWNLOAD intent
                            // carrying the same autoplay PendingIntent.
                            if (downloadIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(
                                        selectedItem.uri,
                                        false,
                                        true,
                                        downloadIntent
                                    );
                                } else {
                                    // Call the AudioCache service
                                    Intent cacheIntent = new Intent(
                                        "com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class
                                    );
                                    cacheIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", selectedItem.uri);
                                    cacheIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY_INTENT", downloadIntent);
                                    startService(cacheIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                }
                break;
            // Download without autoplay, through the connected service or a DOWNLOAD intent with
            // AUTOPLAY false; live streams and non-downloadable items fall through to the final
            // return.
            case 12:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isDownloadable()) {
                        boolean online = selectedItem.source.isLive();

                        // Live streams cannot be downloaded.
                        if (!online) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(selectedItem.uri);
                            } else {
                                // Call the AudioCache service
                                Intent intent = new Intent(
                                    "com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class
                                );
                                intent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs a connected cache service; there is no intent fallback for it.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                        return true;
                    }
                }
                break;
            // Both groups play the pressed row.
            case 14:
            case 15:

                playTrack(itemId);

                // Analytics event name and title (results unused).
                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                return true;
            case 17:
                // Stop applies only when the row is the current track of the service's playlist
                // and that playlist is ours; otherwise nothing is sent.
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId)) {

                    audioService.startIndex = 0;

                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case 16:
                // Pause follows the same rule as stop.
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId)) {

                    audioService.startIndex = 0;

                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            // Resets listening progress: for the playing row the service also seeks to 0, and in
            // both cases the cache service's stored progress for the uri is zeroed when it is
            // connected.
            case 18:
                if (audioService != null && playlist != null) {

                    boolean refreshAdapter = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId)) {

                        audioService.startIndex = 0;

                        audioService.setAutoPlay(false);

                        // Reset the playback position to zero,
                        // then reset the cache progress for the item.
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }

                        refreshAdapter = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                            refreshAdapter = true;
                        }
                    }

                    if (refreshAdapter) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the cached copy, directly or through a DELETE intent to the cache service.
            case 19:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(selectedItem.uri);
                        } else {
                            // Call the AudioCache service
                            Intent intent = new Intent(
                                "com.evnelia.moba.ml.yuassana.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class
                            );
                            intent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Known groups end here as handled, even when their checks failed and nothing happened.
        return true;
    }

    /**
     * Sets up the controls and list, restores saved fields, reads autoplay from a fresh launch
     * intent and then obtains the playlist: it loads or builds it unless the manager is already
     * busy, in which case the manager's broadcast delivers it later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Call base class implementation
        super.onCreate(savedInstanceState);

        // Get the broadcast manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the activity title.
        setToolbarTitle(TOOLBAR_TITLE_RES_ID);

        // Bind the play, pause, next and previous buttons.
        ViewStub patchStub = (ViewStub)findViewById(R.id.music_controls);
        if (patchStub != null) {
            // The stub is replaced by the music_controls layout; NO_ID lets the inflated root keep
            // the id it has in that layout.
            patchStub.setLayoutResource(R.layout.music_controls);
            patchStub.setInflatedId(View.NO_ID);
            if (patchStub.inflate() == null) {
                patchStub.setVisibility(View.GONE);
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
        ImageButton indicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorButton != null) {
            indicatorButton.setOnClickListener(this);
        }
        indicatorButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorButton != null) {
            indicatorButton.setOnClickListener(this);
        }

        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The recycler view must exist in audio_main; rows do not change the list's size.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance.
        if (themeColor == -1) {
            themeColor = AppInfo.getAccentColor(this);
        }

        // Restore values from bundle.
        boolean gettingTrack;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match onSaveInstanceState, including the spelling "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A retrieval was in progress before recreation; this affects the maximum age chosen
            // below.
            gettingTrack = pendingItem != null;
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
            progressActionPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrack = false;
        }

        // Get the track to play automatically, if any.
        Intent intent = getIntent();
        // Read only on a fresh launch, so recreation does not replay autoplay.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // If a load or expansion started by an earlier instance is still running, no new one
        // starts; its broadcast supplies the playlist.
        if (!Audio318257_PlaylistManager.isLoadingOrExpanding(this)) {

            // Check for configured playlist.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio318257_track_types, R.array.Audio318257_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Load the playlist.
                long maxAge = 0;
                // maxAge is 0 while a track-info dialog is showing or loading, otherwise
                // 24*60*60*1000 = 86,400,000 ms; the manager applies it.
                if (!showingTrackInfo && !gettingTrack) {
                    maxAge = 24*60*60*1000; // One day
                }
                loadPlaylist(maxAge);
            } else {
                // Build the playlist from resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Non-expandable playlists are built synchronously from the four resource arrays
                // with the saved modes and shown immediately.
                expander.key = "Audio318257/playlist_771580_688754_318257";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                    R.array.Audio318257_track_files, R.array.Audio318257_track_titles,
                    R.array.Audio318257_track_descriptions, R.array.Audio318257_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getSavedShuffleMode();
                resourceExpander.repeatMode = getSavedRepeatMode();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // Check for configured playlist.
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio318257_track_types, R.array.Audio318257_track_files);
                // Recomputed only on a fresh start; a recreated instance keeps the restored flag.
                needRefreshAction = playlistExpandable;
            }

            // If already expanding, show the refresh progress.
            if (Audio318257_PlaylistManager.isExpanding(this)) {
                // An expansion already running shows the refresh animation again.
                updateRefreshMenuItem();
            }
        }

        // Set system volume control.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        // Get the initial rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation at creation is recorded in displayRotation.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Initialize accent colors
        applyThemeColors(0xffffffff);
    }

    // Define the dialogs for this activity
    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear the flag, so the dialog is neither refilled nor
                        // saved as showing.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                // Progress dialog shown while track info is retrieved
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the background task so it won't try to run after shutdown,
                        // we won't try to refresh a dialog that no longer exists, and
                        // we won't needlessly continue working.
                        if (pendingTask != null) {
                            // Only with a running task: it is cancelled with interruption, the
                            // pending state cleared and the dialog removed, so the next
                            // showDialog(3) creates a fresh one.
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dlg;
            }
        }
        return super.onCreateDialog(id);
    }

    // Create the options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu: this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the share action menu item
        if (shareMenuEnabled) {
            // The share item is forced onto the action bar with its icon.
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

        // Save the reference to the refresh button and set its
        // visibility based on available playlist.
        if (needRefreshAction) {
            // The reference is kept for updateRefreshMenuItem and stopRefreshAnimation, and a
            // pending animation is applied now that the item exists.
            refreshMenuItem = menu.findItem(R.id.refresh);

            // If the progress bar is supposed to be displayed,
            // set the action item accordingly.
            if (progressActionPending) {
                updateRefreshMenuItem();
            }
        } else {
            // Without refresh support the item is removed and the reference cleared, so later
            // animation calls do nothing.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Call the base class implementation
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Reloads the ad into the same layout used in onCreate.
        AdHelper.loadAd(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        // Cancel the background task so it won't try to run after shutdown,
        // we won't try to refresh a dialog that no longer exists, and
        // we won't needlessly continue working.
        if (pendingTask != null) {
            // Cancels track-info retrieval; audioService is only cleared here, since unbinding
            // already happened in onStop.
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        // Call base class implementation
        super.onDestroy();
    }

    // Handles options menu selection
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Shuffle items only record the mode, applied after the switch, and leave handled false,
        // so they also reach the base class and the method returns its answer.
        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;
        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.goto_current_track:
                // This item only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:

                // The scroll position is saved before the expansion replaces the playlist.
                savePlaybackState();

                // Start expanding the playlist.
                expandPlaylist();

                // Analytics event name and title (results unused).
                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;

            case R.id.repeat_mode_off:
                // Repeat items need a playlist; without one they go to the base class.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.share:
                String nowPlaying = "";

                // Get description from audio service if it is playing.
                if (audioService != null && audioService.hasTrack()) {
                    // The service's now-playing text is used whenever it has a track, even one
                    // from another playlist; a remote current item also adds its uri.
                    String title = audioService.getNowPlayingText();
                    if (title != null &&
                            title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null) {
                        if (nowPlayingItem.isRemote()) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying += " ";
                            }
                            nowPlaying += nowPlayingItem.uri;
                        }
                    }
                }

                // Otherwise describe the playlist's current item.
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Otherwise the local current item is described through buildNowPlayingText.
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                // If nothing was found, default to the "Listening to" template.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }

                // Create the share intent and start the share activity
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(share);
                handled = true;
                break;

            case R.id.stop:

                if (audioService != null) {

                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        if (shuffleMode != null) {
            setShuffleMode(shuffleMode, null);
        }

        // Call the base class implementation if not handled
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause, so the list position is stored before the activity can be killed.
        savePlaybackState();
        retainingConfig = false;
    }

    // Prepare the specified dialog object for viewing.
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        // Call base class implementation
        super.onPrepareDialog(id, dialog);

        // Dialog 2 fills five sections from the track-info fields, showing each only with
        // non-empty text; dialog 3 starts the retrieval task that later calls showTrackInfo.
        switch (id) {
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {

                    // Set the title
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    // Untitled tracks show track_has_no_title.
                    if (textView != null)
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));

                    // Conditionally display the artist subheading
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // Conditionally display the album subheading
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // Conditionally display the year subheading
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // Conditionally display the listing information subheading
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // Conditionally display the description subheading
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Scroll to the last scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after the new text has been laid
                                // out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                            break;
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case 3: {
                // Retrieve the track info of the pending item
                AudioItem item = pendingItem;
                if (item != null) {
                    // Live items fetch online metadata unless the uri equals lastBadHtml, in which
                    // case the dialog is shown at once with empty metadata.
                    if (item.source.isLive()) {

                        // Get online metadata
                        if (hasNewHtml(item.uri)) {
                            pendingItem = item;
                            // pendingTask is kept so the progress dialog's cancel and onDestroy
                            // can stop the task.
                            Audio318257MetadataDownloadCallback callback = new Audio318257MetadataDownloadCallback(this, item);
                            MetadataTask task = new MetadataTask(callback);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                            break;
                        }
                        showTrackInfo(item, TrackMetadata.empty());
                        break;
                    }

                    pendingItem = item;
                    Audio318257TrackInfoLoadedCallback callback = new Audio318257TrackInfoLoadedCallback(this, item);

                    // If the item is an asset file, launch the asset metadata task,
                    // otherwise, launch file information task.
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        pendingTask = task;
                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null
                            // or empty folder opens "a.mp3".
                            String path = folder != null && !"".equals(folder) ?
                                    folder + "/" + filename : filename;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // Opening the asset failed: the pending state is dropped and
                            // Audio318257ShowTrackInfoRunnable is posted for the item.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio318257ShowTrackInfoRunnable(this, item));
                            }
                        }
                        break;
                    }
                    // Non-asset items are inspected by FileInfoTask from their uri.
                    FileInfoTask task = new FileInfoTask(callback);
                    pendingTask = task;
                    task.execute(new String[]{item.uri});
                } else {
                    if (handler != null) {
                        // With no pending item, for example after recreation lost it,
                        // Audio318257UnableToGetTrackInfoRunnable is posted.
                        handler.post(new Audio318257UnableToGetTrackInfoRunnable(this));
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    // Called whenever the menu button is pressed
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {

                // Get shuffle mode from the preferences.
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // Check the shuffle mode radio button.
                int id = R.id.shuffle_mode_on;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }

                // Set the checked menu item.
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // Get repeat mode from the preferences.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();

                // Check the repeat mode radio button.
                int id = R.id.repeat_mode_off;
                // default is listed first, so unexpected modes fall through to OFF.
                switch (repeatMode) {
                    default:
                    case OFF:
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                // Set the checked menu item.
                if ((menuItem = subMenu.findItem(id)) != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
    // Handle the permissions request response.
    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String permissions[],
        int[] grantResults) {

        // Request codes are the types 1 to 3; only the first result is checked, and the track
        // comes from pendingPermissionTrack.
        switch (requestCode) {
            case 1:
                // Ringtone consent.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // Notification sound consent.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // Alarm sound consent.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // No longer waiting for consent.
        pendingPermissionType = -1;
        // Cleared for every request code, including those passed to the base class.
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Applies only to expandable playlists: after an EXPANDED status the playlist is expanded
        // again, after SAVED it is reloaded with a one-day maximum age of 86,400,000 ms, and any
        // other status leaves it.
        if (playlistExpandable) {

            AdHelper.refresh();

            // Expand or load the playlist depending on its last status.
            PlaylistStatus lastStatus = Audio318257_PlaylistManager.readStatus(this);
            if (lastStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (lastStatus == PlaylistStatus.SAVED) {
                    // Load the playlist.
                    loadPlaylist(86400000L);
                }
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
        // Marked when a configuration change retains state; onPause clears it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Saves the active activity state.
    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Call base class implementation.
        super.onSaveInstanceState(outState);

        // Item whose track info is being retrieved
        if (pendingItem != null) {
            // The saved item becomes gettingTrack in onCreate.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // Activity state values
        outState.putString("LastBad7Html", lastBadHtml);

        // Track info variables and state values
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    // Captured only while the dialog is showing; otherwise the key is absent and
                    // onCreate reads the default 0.
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressActionPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    // Bind to the audio service and register the receivers.
    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Start and bind to the service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action with BIND_AUTO_CREATE creates the service if needed before binding.
            Intent intent = new Intent("com.evnelia.moba.ml.yuassana.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Dynamically register the updater broadcast receiver, and save the reference
        // so it can be used to cancel the registration later.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter();
            intentFilter.addAction("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.evnelia.moba.ml.yuassana.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");

            // Register the audio service broadcast receiver
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // LocalBroadcastManager delivers only broadcasts sent inside this process.
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register the set ringtone broadcast receiver
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter();
            intentFilter.addAction("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.evnelia.moba.ml.yuassana.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Register the playlist manager broadcast receiver
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter();
            intentFilter.addAction("com.evnelia.moba.ml.yuassana.Audio318257.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.evnelia.moba.ml.yuassana.Audio318257.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.evnelia.moba.ml.yuassana.Audio318257.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.evnelia.moba.ml.yuassana.Audio318257.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.evnelia.moba.ml.yuassana.Audio318257.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");

            // Register the playlist manager broadcast receiver
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Apply the view settings.
        refreshPlayerUi();
    }

    // Saves the playlist and unbinds from the audio service.
    @Override
    protected void onStop() {
        // Order: save the playlist, cancel the cache task, unbind, unregister the receivers, stop
        // blinking, drop cached views and stop the refresh animation.
        super.onStop();

        // Save the playlist unless the playlist manager is already saving or expanding it.
        if (playlistExpandable) {
            // Skipped while the manager is already saving or expanding, so two writes of the same
            // file are not started.
            if (!Audio318257_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            // The background cache sync must not outlive the visible activity.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbound when bound or when a binding is still in flight, so onStart binds again.
        if (serviceBound || serviceBinding) {
            // unbindService does not trigger onServiceDisconnected, so both flags are reset here;
            // clearing serviceBinding lets the next onStart bind again.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister the broadcast receivers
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

        stopBlinking();
        // Nulled so the next refresh looks the views up again.
        titleView = null;
        seekBar = null;

        // In case activity is exiting in progress mode...
        stopRefreshAnimation();
    }

    // Applies the toolbar swatch colors to the music controls.
    @Override
    protected void onToolbarSwatchReady(int color, int bodyColor) {
        // The 0xffffffff color is ignored for the background; bodyColor goes to applyThemeColors,
        // where the same value means deriving the accent from the theme.
        if (color != 0xffffffff) {
            toolbarColor = color;
            LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicLayout != null) {
                musicLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(bodyColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Sets the main view content for the activity.
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    // Plays the tapped playlist item
    @Override
    public void onItemClick(int index) {

        // Negative indices such as RecyclerView.NO_POSITION are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        // Analytics event name and title (results unused).
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    // Handles the context menu for this activity
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {

        // Do not create a menu unless item index is within range.
        if (playlist == null || !playlist.isValidIndex(index)) {
            // No menu at all without a playlist or for an index outside it.
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item != null) {

            menu.setHeaderTitle(item.title);
            // Each entry uses the action as group id and the track index as item id, which
            // onContextItemSelected decodes.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is hidden on devices without a phone radio.
        if (ringtoneEnabled && isPhoneAvailable()) {
            menu.add(CONTEXT_RINGTONE_BASE_ID, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(CONTEXT_NOTIFICATION_BASE_ID, index, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }


    // Defines an asynchronous cache state update task.
    final class PlaylistCacheSyncTask extends AsyncTask {

        // Activity whose playlist is synchronized.
        Audio318257 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs off the UI thread, reading the activity's playlist and services, and returns
         * whether any cache entry changed; onPostExecute then redraws the rows. The loops stop
         * early once the task is cancelled, as onStop does.
         */
        @Override
        protected final Object doInBackground(Object[] params) {

            // Local return state
            boolean changed = false;

            Playlist playlist = activity.playlist;
            // Nothing can be synchronized without a playlist and a connected cache service.
            if (playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
                return new Boolean(changed);
            }

            // Network policy decides whether cached files count and whether queued downloads may
            // start.
            boolean cacheAvailable = NetworkUtils.isCacheAllowed();
            boolean canDownload = NetworkUtils.isDownloadAllowed();

            // Resync items if the audio service is not bound
            if (activity.audioService == null) {
                // Without the audio service only the cached flags are reconciled with the files on
                // disk.
                int count = activity.playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {

                    // Get the item directly from the playlist object instead of the adapter,
                    // so we don't have to wait for the UI thread.
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String source = item.uri;
                        if (activity.audioCacheService.isItemReady(source)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(source);
                            // An entry flagged as cached whose file is gone, or with caching
                            // disallowed, loses the flag.
                            if (cacheItem.cached) {

                                // Check to see if the downloaded file is still on local storage.
                                // If not, reset the downloaded flag.
                                boolean isDownloaded = cacheAvailable &&
                                        activity.isCachedFileAvailable(cacheItem.fileName);

                                if (!isDownloaded) {
                                    activity.audioCacheService.setItemFlag(source, false);
                                    changed = true;
                                }
                            } else {
                                // An entry in DOWNLOADED state without the flag gets the flag if
                                // its file exists, otherwise its state drops back to NONE.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    // Set the downloaded flag if the file exists,
                                    // otherwise reset the item state.
                                    boolean isDownloaded = cacheAvailable &&
                                            activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (isDownloaded) {
                                        activity.audioCacheService.setItemFlag(source, true);
                                    } else {
                                        activity.audioCacheService.setItemState(source, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // Resync items using the playlist and audio service
            else {
                // The current item is the service's only when it plays our playlist; otherwise a
                // placeholder from AudioItem.empty() is used, and the current-item checks below
                // also require isActivePlaylist.
                boolean isActivePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                AudioItem currentItem = isActivePlaylist ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();
                int count = activity.playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {

                    // Get the item directly from the playlist object instead of the adapter,
                    // so we don't have to wait for the UI thread.
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String source = item.uri;
                        // Computed once per row and reused by the state checks below.
                        boolean isCurrentItem = item.matches(currentItem);
                        if (activity.audioCacheService.isItemReady(source)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(source);
                            if (cacheItem.cached) {

                                // Check to see if the downloaded file is still on local storage.
                                // If not, reset the downloaded flag.
                                boolean isDownloaded = cacheAvailable &&
                                        activity.isCachedFileAvailable(cacheItem.fileName);
                                if (!isDownloaded) {
                                    activity.audioCacheService.setItemFlag(source, false);
                                    changed = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    // Set the downloaded flag if the file exists,
                                    // otherwise reset the item state.
                                    boolean isDownloaded = cacheAvailable &&
                                            activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (isDownloaded) {
                                        activity.audioCacheService.setItemFlag(source, true);
                                    } else {
                                        activity.audioCacheService.setItemState(source, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued entries start downloading when downloads are allowed and the
                            // item is downloadable and not live.
                            if (canDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.source.isLive()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING entry that is not the service's current
                                // item is set to STOPPED.
                                if (!isActivePlaylist || !isCurrentItem) {
                                    activity.audioCacheService.setItemState(source, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current item gets STREAMING, PLAYING or PAUSED from the service; a
                        // stopped service leaves its state unchanged.
                        if (isActivePlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemState(source, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemState(source, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemState(source, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            }

            // Return the changed state to the activity for refresh
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {

            // If task was cancelled, ignore any results.
            if (isCancelled()) {
                return;
            }

            // Refresh adapter if the object is found to have changed.
            Boolean changed = (Boolean) result;
            // The Boolean from doInBackground is unboxed; true triggers a full adapter redraw.
            if (changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
