/*
 * Shows an audio playlist as a list with a transport bar and per-track context actions for track
 * info, sharing, caching and setting system sounds, while playback itself runs in AudioService.
 * The service is bound in onStart and released in onStop, and local broadcasts from it, from the
 * ringtone service and from the playlist manager are received over the same span. The playlist is
 * either built at once from resource arrays or loaded, expanded and saved by
 * Audio324091_PlaylistManager, which hands it back through a static slot and a broadcast. Saved
 * shuffle and repeat modes are reapplied to every playlist the screen adopts.
 */
package com.evnelia.moba.ml.yuassana;

import android.Manifest;
import android.app.Activity;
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for every transport button wired in onCreate and also
 * both listeners of PlaylistAdapter, which is why refreshPlaylistView passes this three times.
 * Most of its work routes user input either to the bound AudioService, when that service is
 * playing this playlist, or to the local Playlist cursor otherwise.
 */
public class Audio324091 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Used as the expander key both when the playlist is built straight from resources in onCreate
     * and when a template is built for expansion in expandPlaylist, so the two paths produce
     * playlists under one key.
     */
    private static final String PLAYLIST_FOLDER = "Audio324091/playlist_771580_688754_324091";
    /**
     * One name shared by the load, save and expand requests and by the reload intent attached to
     * cache-driven playback; changing it in only one place would make a saved playlist invisible
     * to the next load.
     */
    private static final String PLAYLIST_FILE_NAME = "Audio324091_playlist.json";

    /**
     * Names the shared preferences file read by getPrefs for shuffle and repeat modes. The list
     * index, player state and current track go instead to getPreferences, which is private to this
     * activity class.
     */
    private static final String PREFS_NAME = "com.evnelia.moba.ml.yuassana.AudioActivity";
    /**
     * Written by savePlaybackState; of these three keys only the list index is read back, by
     * refreshPlaylistView to restore the scroll position.
     */
    private static final String PREFS_PLAYER_STATE = "playerState";
    private static final String PREFS_CURRENT_TRACK = "currentTrack";
    private static final String PREFS_LIST_INDEX = "listIndex";
    /**
     * Stored as an enum constant name and read back with valueOf, so a stored value that is not a
     * constant name makes valueOf throw IllegalArgumentException.
     */
    private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Context menu group ids: onCreateItemContextMenu puts the action in the group id and the
     * track index in the item id, and onContextItemSelected switches on the group. Groups 13 to 19
     * are handled there by literal value.
     */
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION = 2;
    private static final int MENU_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_PLAY = 11;
    private static final int MENU_CACHE = 12;

    /**
     * Request codes for the runtime storage permission; onRequestPermissionsResult maps each back
     * to a RingtoneManager type. REQUEST_WRITE_SETTINGS is kept apart from them because it comes
     * back through onActivityResult from the system settings screen.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids for the managed dialogs. Showing DIALOG_WAIT is what starts a track info lookup, in
     * onPrepareDialog, and the lookup's result is shown through DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAIT = 3;

    private static boolean featureEnabled = true;
    /**
     * Shared across all instances; only isParentReachable consults it.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Vertical scroll of the track info dialog. onSaveInstanceState captures it while the dialog
     * shows, onCreate restores it and onPrepareDialog scrolls back to it; showTrackInfo resets it
     * to 0 for new info.
     */
    int trackInfoScrollY;
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It survives recreation through the saved state, and
     * refreshControls and the audio broadcasts compare it with the no_track string to decide
     * whether to replace it.
     */
    private String statusText;
    /**
     * serviceBinding is set as soon as bindService is called and serviceBound once the connection
     * arrives. onStop unbinds when either is set, so a bind still in flight is released too, and
     * onStart skips a new bind while either holds.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Taken from the binder on connection; every use checks it for null because it is absent
     * before connection, after onDestroy and whenever the binder's reference yields null.
     */
    private AudioService audioService;
    /**
     * Filled by cacheConnection. When it is null, the cache actions in onContextItemSelected fall
     * back to starting AudioCacheService with an explicit intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Track to start once both service and playlist are ready, read from the launching intent only
     * on a fresh start; -1 means none. Whichever of onServiceConnected or refreshPlaylistView
     * first finds both present consumes it.
     */
    private int autoPlayTrack = -1;
    /**
     * Request to play track 0 once the service and playlist are ready; onCreate clears it, and it
     * is cleared again after it is acted on.
     */
    private boolean pendingAutoPlay;
    /**
     * Playlist shown in the list. It is replaced wholesale when the playlist manager broadcasts a
     * loaded or expanded playlist, and may be swapped for the service's own instance in
     * onServiceConnected.
     */
    private Playlist playlist;
    private CacheSession playbackController;
    /**
     * Cancelled and dropped in onStop so no background pass outlives the visible activity.
     */
    private Audio324091.CacheSyncTask cacheTask;
    /**
     * A non-null receiver means it is registered: onStart registers only null receivers and onStop
     * unregisters and clears them, keeping registrations balanced across repeated start and stop
     * cycles.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cached lookup of the title view. playTrack and onStop clear it, and refreshControls treats a
     * null here as a reason to rewrite the title from the service.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Next visibility to apply; each blinker tick applies it and flips it.
     */
    private boolean timeBlinkVisible = false;
    /**
     * True when the track resources need the playlist manager to expand them, so the playlist
     * arrives asynchronously; false when onCreate builds it directly.
     */
    private boolean playlistExpandable;
    /**
     * Remember which sound action and which track wait on a permission dialog or the system
     * write-settings screen. -1 means nothing is pending; every outcome of those flows sets both
     * back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private boolean retainingInstance;
    /**
     * Rotation of the default display, captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * One Toast reused by showToast, so quick repeated toggles replace the text on screen instead
     * of queueing fresh toasts.
     */
    private Toast toast = null;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the options menu exists, or when the refresh item was removed;
     * startRefreshAnimation then records the request in startProgressWhenReady for
     * onCreateOptionsMenu to honour.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps its refresh item; set only when the playlist is expandable
     * and carried across recreation.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    /**
     * Tints for active and inactive control icons; both start as the same translucent white and
     * applyThemeColors replaces them from the toolbar theme.
     */
    private int activeTint = 0xDFFFFFFF;
    private int inactiveTint = 0xDFFFFFFF;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Makes the current time blink while paused: each tick sets the time view to the stored
     * visibility and flips it. stopTimeBlink stops the timer and forces the view visible, so it
     * does not stay hidden.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    /**
     * -1 means not resolved yet; onCreate fills it once from AppInfo.
     */
    int accentColor = -1;
    /**
     * Handles the bind result. The service's playlist wins when it is non-empty and the same as
     * the local one, so the service's current track and state carry over into the list; a
     * different non-empty service playlist is left alone, and an empty or absent one is replaced
     * by the local playlist.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshControls();
            // Reconnecting to a paused session restarts the blink that the receiver would
            // otherwise start on the Paused broadcast.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null &&
                        servicePlaylist.size() != 0) {
                    // Adopting the service's instance makes later index changes by either side
                    // visible to both, and the adapter is pointed at it so rows reflect the
                    // service's current track.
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
                // An explicit launch track takes priority over the generic play-first request, and
                // both are cleared so the auto-play happens at most once. With no playlist yet,
                // they stay pending for refreshPlaylistView.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Icons are refreshed from the saved preferences rather than from the service's modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * On connection the cache service is pointed at one data file and then loads another; the two
     * calls run in this order. Losing the connection also drops playbackController.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadCache("Audio324091_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playbackController = null;
        }
    };
    /**
     * Switches checked both when building the context menu and again when one of its actions is
     * chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * True while the info dialog is meant to be open; it is saved and restored, and a true value
     * makes onCreate's playlist load use a zero maximum age.
     */
    boolean showingTrackInfo;
    /**
     * Content view of the info dialog, kept so onPrepareDialog and onSaveInstanceState can reach
     * its fields and scroll view.
     */
    private View infoDialogView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info lookup is pending; saved as a parcel, so a lookup interrupted by recreation
     * is noticed in onCreate.
     */
    AudioItem pendingItem;
    /**
     * Running lookup, kept so the wait dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * URI compared by isNewBadHtml; carried across recreation under its own saved-state key.
     */
    volatile String lastBadHtml;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Moves the seek bar and time label once a second while the service plays. It reposts itself
     * only while isPlaying is true and stops once onStop has cleared seekBar or the service is
     * gone. A position of -1 is shown as 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                SeekBar seekBar = Audio324091.this.seekBar;
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Static accessors that let other classes in the package call this activity's private
     * showTrackInfo and reset its lookup fields.
     */
    static void showTrackInfo(Audio324091 audio, AudioItem item, TrackMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    /**
     * The clear helpers always return the reset value, 0 or null.
     */
    static int resetTrackInfoScrollY(Audio324091 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingItem(Audio324091 audio) {
        audio.pendingItem = null;
        return null;
    }

    static TrackInfoTask clearInfoTask(Audio324091 audio) {
        audio.infoTask = null;
        return null;
    }

    /**
     * Yields "audio_event"; callers here discard the value.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for a track. A titled track gets album, artist and year in parentheses
     * in that order, comma-separated, skipping empty parts; a remote track then gets its URI after
     * a space. For example title "T", album "A", empty artist and year "Y" give "T (A, Y)". An
     * untitled track falls back to its URI alone, or to empty text. The result is always wrapped
     * in the listening_to format, even for a null item.
     */
    private String describeNowPlaying(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            text = title;
            if (text == null || text.length() <= 0) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * viewId is the track's position. It becomes each menu item's id while the action goes in the
     * group id, which is how onContextItemSelected recovers both. Invalid positions get no menu; a
     * null item keeps the sound and share actions but loses track info.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int viewId) {
        if (playlist == null || !playlist.isValidIndex(viewId)) {
            return;
        }
        AudioItem item = playlist.getItem(viewId);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_TRACK_INFO, viewId, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Setting a ringtone is offered only on devices that report a phone type.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(MENU_RINGTONE, viewId, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(MENU_NOTIFICATION, viewId, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(MENU_ALARM, viewId, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(MENU_SHARE, viewId, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio324091_activity_title);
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
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the system write-settings screen. If the permission is now granted, the stored
     * action continues into the storage permission step; otherwise the pending action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSaveWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // The result is passed on to the base class for every request code, including
        // REQUEST_WRITE_SETTINGS.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play pushes the local playlist into the service and starts it at the playlist's current
     * index. Previous and next go to the service only when it plays this playlist; otherwise they
     * just move the local cursor and redraw the list. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
     * back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int viewId = v.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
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
    }

    /**
     * Item id carries the track position and group id the action, as set in
     * onCreateItemContextMenu; an item id of -1 marks an item from elsewhere and goes to the base
     * class. Handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Only records the item and shows the wait dialog; the lookup itself is started by
            // onPrepareDialog for DIALOG_WAIT.
            case MENU_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        track.source.isLive();
                        pendingItem = track;
                        showDialog(DIALOG_WAIT);
                    }
                }
            }
            break;

            case MENU_RINGTONE:
                if (!ringtoneEnabled) {
                    break;
                }

                // Without the system write-settings permission the user is first sent through
                // requestWriteSettings, after which onActivityResult resumes with
                // requestSaveWithPermission. Both steps store the request and track in the pending
                // fields.
                if (canWriteSettings()) {
                    requestSaveWithPermission(REQUEST_RINGTONE, index);
                } else {
                    requestWriteSettings(REQUEST_RINGTONE, index);
                }
                break;

            case MENU_NOTIFICATION:
                if (!notificationEnabled) {
                    break;
                }

                if (canWriteSettings()) {
                    requestSaveWithPermission(REQUEST_NOTIFICATION, index);
                } else {
                    requestWriteSettings(REQUEST_NOTIFICATION, index);
                }
                break;

            case MENU_ALARM:
                if (!alarmEnabled) {
                    break;
                }

                if (canWriteSettings()) {
                    requestSaveWithPermission(REQUEST_ALARM, index);
                } else {
                    requestWriteSettings(REQUEST_ALARM, index);
                }
                break;

            case MENU_SHARE: {
                if (!shareEnabled) {
                    break;
                }

                // If describeNowPlaying yields nothing, the text falls back to the app name in the
                // same format. A missing playlist or item only toasts, and no share activity is
                // started.
                Intent intent = null;

                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        String shareText = describeNowPlaying(track);
                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to,
                                    AppInfo.getAppName(this, accentColor));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else {
                        Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;

            // Plays a downloadable, non-live track by downloading it first. The PLAY intent is
            // wrapped in a PendingIntent that the cache service fires after download, carrying the
            // playlist id, the manager prefix, the title and a second PendingIntent that reloads
            // the saved playlist file. Fresh request codes from IdGenerator keep these
            // PendingIntents distinct, since Android reuses an existing one whose request code and
            // intent match, whatever the extras.
            case MENU_PLAY:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        if (track.isDownloadable() && !track.source.isLive()) {
                            int requestCode = IdGenerator.next();
                            Playlist trackPlaylist = playlist;
                            String title = track.title;

                            Intent intent = new Intent("com.evnelia.moba.ml.yuassana.audio.action.PLAY", null,
                                    this, AudioService.class);
                            intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", index);
                            intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
                            if (trackPlaylist != null) {
                                intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_ID", trackPlaylist.id);
                            }
                            intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio324091_PlaylistManager.getActionBase());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TITLE", title);
                            }

                            Intent playlistLoad = Audio324091_PlaylistManager.createLoadIntent(this,
                                    PLAYLIST_FILE_NAME);
                            intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(),
                                            playlistLoad, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                    intent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request goes out as a DOWNLOAD intent with autoplay on.
                                if (audioCacheService != null) {
                                    audioCacheService.download(track.uri,
                                            false, true, pendingIntent);
                                } else {
                                    intent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", true);
                                    intent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY_INTENT", pendingIntent);

                                    startService(intent);
                                }
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                break;
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                }
                break;

            // Caches a downloadable, non-live track without playing it.
            case MENU_CACHE:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        if (track.isDownloadable() && !track.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(track.uri);
                            } else {
                                Intent intent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", track.uri);
                                intent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; there is no intent route here.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause, and stop below, act only when the chosen row is the current track of the
            // playlist the service is playing.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Resets a track's saved progress to 0. For the service's current track it also seeks
            // to 0; for any other track it needs the cache service. The list is redrawn only when
            // something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(index), 0);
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

            // Deletes the cached copy, directly or through a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(track.uri);
                        } else {
                            Intent intent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the controls, restores saved state and then obtains the playlist by one of three
     * routes: a load request to the manager, a synchronous build from resources or, while the
     * manager is already busy, waiting for its broadcast. Service binding and receivers come
     * later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio324091_activity_title);

        // The controls layout is inflated into the stub; NO_ID as the inflated id leaves the
        // inflated view with the id from its own layout. If inflation gives no view the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The rest of the class uses recyclerView without null checks in several places, so the
        // layout must provide it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        boolean trackInfoShowing = false;

        // Restores the lookup, dialog and menu state under the same keys onSaveInstanceState
        // writes. A saved pendingItem means a lookup was running, which makes the later playlist
        // load ignore cached age.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoShowing = true;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // The launch track is read only on a fresh start, so recreation after rotation does not
        // restart playback.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        final boolean savedInstance = savedInstanceState != null;

        // A busy manager, loading or expanding, is not asked again; its result reaches
        // PlaylistManagerReceiver. Only on a fresh start is the expandable flag recomputed, since
        // recreation restored it.
        if (!Audio324091_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio324091_track_types,
                    R.array.Audio324091_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age 0 when track info was showing, otherwise one day. The
                // manager is expected to reload from the cached file when it is newer than this.
                loadPlaylist(showingTrackInfo || trackInfoShowing ? 0L :
                        DateUtils.DAY_IN_MILLIS);
            } else {
                // Non-expandable playlists are built from the four resource arrays at once, with
                // the saved modes, and shown immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = PLAYLIST_FOLDER;
                Playlist.PlaylistExpander tracksExpander = expander
                        .withResources(this,
                                R.array.Audio324091_track_files,
                                R.array.Audio324091_track_titles,
                                R.array.Audio324091_track_descriptions,
                                R.array.Audio324091_track_types);
                tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.id = getClass().getName();

                playlist = tracksExpander.build();
                refreshPlaylistView();
            }
        } else {
            if (!savedInstance) {
                needRefreshAction = playlistExpandable = Playlist
                        .isExpandable(this,
                                R.array.Audio324091_track_types,
                                R.array.Audio324091_track_files);
            }
            // If the options menu does not exist yet, the spinner is deferred until
            // onCreateOptionsMenu runs.
            if (Audio324091_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 tells applyThemeColors to take its tint from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * The info dialog's OK and cancel both clear showingTrackInfo, so the saved flag tracks
     * whether it is open. Cancelling the wait dialog cancels a running lookup and removes the
     * dialog so the next showDialog builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                infoDialogView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(infoDialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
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
                break;

            case DIALOG_WAIT: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_WAIT);
                        }
                    }
                });
                dialog = progressDialog;
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Share is pinned as an action when enabled and removed otherwise. The refresh item is kept
     * only for expandable playlists, and a spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup so it does not complete into a destroyed activity, and drops the
     * service reference.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Share prefers the service's now-playing text, unless it is empty or the no_track string, and
     * appends the URI of a remote track; without a service track it describes the playlist's
     * current item; with nothing at all it names the app. Refresh saves the list state before
     * asking the manager to expand again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share: {
                String shareText = "";
                AudioItem track;

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    track = audioService.getCurrentItem();
                    if (track != null && track.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    track = playlist.getCurrentItem();
                    shareText = describeNowPlaying(track);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppInfo.getAppName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
            }
            break;

            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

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
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Persists scroll position and playback state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Runs every time a managed dialog is shown. For the info dialog it fills each field, hiding
     * the heading, separator line and text of any empty optional field. For the wait dialog it
     * starts the lookup that fits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (!showingTrackInfo || infoDialogView == null) {
                    break;
                }

                TextView textView = (TextView) infoDialogView.findViewById(R.id.title_text);
                if (textView != null) {
                    String text = trackInfoTitle;
                    if (text == null || text.length() <= 0) {
                        text = getString(R.string.track_has_no_title);
                    }

                    textView.setText(text);
                }

                View heading = infoDialogView.findViewById(R.id.artist_heading);
                View line = infoDialogView.findViewById(R.id.artist_line);
                textView = (TextView) infoDialogView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = infoDialogView.findViewById(R.id.album_heading);
                line = infoDialogView.findViewById(R.id.album_line);
                textView = (TextView) infoDialogView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = infoDialogView.findViewById(R.id.year_heading);
                line = infoDialogView.findViewById(R.id.year_line);
                textView = (TextView) infoDialogView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = infoDialogView.findViewById(R.id.shoutcast_heading);
                line = infoDialogView.findViewById(R.id.shoutcast_line);
                textView = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = infoDialogView.findViewById(R.id.description_heading);
                line = infoDialogView.findViewById(R.id.description_line);
                textView = (TextView) infoDialogView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog lays out the new
                        // description; scrolling earlier would have no content height to move
                        // through.
                        final ScrollView scrollView =
                                (ScrollView) infoDialogView.findViewById(R.id.scrollview);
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
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_WAIT:
                // With no pending item the failure is reported from a posted runnable, outside the
                // dialog preparation.
                final AudioItem item = pendingItem;
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Audio324091UnableToGetTrackInfoRunnable(this));
                    }
                    break;
                }

                // Live streams fetch stream metadata, unless the URI equals lastBadHtml, in which
                // case the info is shown at once with empty metadata.
                if (item.source.isLive()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        Audio324091MetadataDownloadCallback metadataListener = new Audio324091MetadataDownloadCallback(this, item);
                        MetadataTask metadataTask = new MetadataTask(metadataListener);
                        infoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingItem = item;

                    Audio324091TrackInfoLoadedCallback infoListener = new Audio324091TrackInfoLoadedCallback(this, item);

                    // Asset tracks open their descriptor under the playlist folder: folder "music"
                    // and URI "a.mp3" give "music/a.mp3", and a null or empty folder gives
                    // "a.mp3". If opening fails, the info is still shown, from the item alone.
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(infoListener);
                        infoTask = assetTask;
                        try {
                            String assetName = item.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            String assetPath = assetFolder != null && !"".equals(assetFolder)
                                    ? assetFolder + "/" + assetName : assetName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Audio324091ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Other non-live tracks are read by FileInfoTask from their URI.
                        FileInfoTask fileTask = new FileInfoTask(infoListener);
                        infoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
                break;

            default:
        }
    }

    /**
     * Checks the submenu entries matching the saved shuffle and repeat modes each time the menu is
     * shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = R.id.shuffle_mode_on;
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        id = R.id.shuffle_mode_off;
                        break;

                    case SHUFFLE:
                        id = R.id.shuffle_mode_on;
                        break;
                }
                MenuItem menuItem = sub.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem menuItem = sub.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A granted storage permission for one of the three sound requests sets the pending track as
     * that sound type; a denied or empty result does nothing. The pending fields are cleared in
     * every case, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        boolean setRingtone = false;
        int ringtoneType = RingtoneManager.TYPE_ALL;

        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone = true;
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                }
                break;

            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone = true;
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                }
                break;

            case REQUEST_ALARM:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone = true;
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        if (setRingtone) {
            setRingtone(pendingTrackIndex, ringtoneType);
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Expandable playlists are refreshed when the activity comes back from the stopped state: an
     * EXPANDED status triggers a new expansion and a SAVED one a load with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio324091_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

    /**
     * The dialog's scroll position is read only while it is showing; otherwise the key is not
     * written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        AudioItem track = pendingItem;
        if (track != null) {
            outState.putParcelable("GettingTrackInfo", track);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoDialogView != null) {
            View scrollView = infoDialogView.findViewById(R.id.scrollview);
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService unless already bound or binding, then registers the three local
     * receivers. refreshControls runs right away so the controls reflect the current state before
     * the bind completes; onServiceConnected refreshes them again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Player type is re-read on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                Intent intent = new Intent("com.evnelia.moba.ml.yuassana.audio.action.START", null,
                        this, AudioService.class);
                intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
                // BIND_AUTO_CREATE creates the service if it is not already running.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioIntentFilter =
                    new IntentFilter("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.evnelia.moba.ml.yuassana.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter =
                    new IntentFilter("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.evnelia.moba.ml.yuassana.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneIntentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistIntentFilter =
                    new IntentFilter("com.evnelia.moba.ml.yuassana.Audio324091.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.evnelia.moba.ml.yuassana.Audio324091.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.evnelia.moba.ml.yuassana.Audio324091.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.evnelia.moba.ml.yuassana.Audio324091.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.evnelia.moba.ml.yuassana.Audio324091.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistIntentFilter);
            }
        }

        refreshControls();
    }

    /**
     * Undoes onStart. An expandable playlist is saved only if the manager is not already saving or
     * expanding. Clearing seekBar also ends progressRunnable, which stops reposting once it finds
     * no seek bar.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio324091_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both flags are cleared so the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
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
        stopTimeBlink();
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * -1 means no swatch color; the control bar keeps its background, but tints are still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int statusBarScrimColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(statusBarScrimColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The local index is set before anything else, so the list selection moves even when no
     * service is connected. The service is asked to play only when the adapter has an item at that
     * index. If not yet bound, the same play intent is used to bind; otherwise controls are
     * refreshed now.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes refreshControls rewrite the title for the new
            // track.
            titleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshControls();
            }
        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
     * PlaylistManagerReceiver turns into an expansion.
     */
    private void loadPlaylist(long maxAgeInMillisecs) {
        Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio324091.PlaylistManager.action.LOAD", null,
                this, Audio324091_PlaylistManager.class);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);
        startService(intent);
    }

    /**
     * Clears the lookup fields, then fills the info fields and shows the dialog on the handler's
     * thread, since lookup callbacks can arrive from elsewhere. With metadata, the title gains two
     * line breaks and the stream title when that is non-empty, and the shoutcast field lists
     * online status, listener counts, peak, maximum and bitrate on separate lines. Artist, album
     * and year are always cleared, so their sections stay hidden.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_WAIT);

                    String lineSeparator = System.getProperty("line.separator");
                    String shoutcast;
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        trackInfoTitle = metadata.getStreamTitle().length() > 0 ?
                                item.title + lineSeparator + lineSeparator + metadata.getStreamTitle() :
                                item.title;
                        shoutcast = getString(metadata.online != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline)
                                + lineSeparator + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Needs mounted external storage, a valid track that is not a live stream and, for a ringtone,
     * a device with telephony; each failure is a toast. Otherwise SetRingtoneService receives the
     * item, the playlist folder and the type.
     */
    private void setRingtone(int viewId, int ringtoneType) {
        int messageId;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(viewId)) {
                    item = playlist.getItem(viewId);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(Audio324091.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio324091.this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Audio324091.this,
                                SetRingtoneService.class);
                        intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);

                        startService(intent);
                    }
                } else {
                    messageId = R.string.error_could_not_get_selected_item;
                    Toast.makeText(Audio324091.this, messageId,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                messageId = R.string.error_no_playlist;
                Toast.makeText(Audio324091.this, messageId,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio324091.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The playlist is handed over through the manager's static slot before the SAVE request
     * starts, so the service finds it when it runs.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio324091.PlaylistManager.action.SAVE", null,
                this, Audio324091_PlaylistManager.class);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Audio324091_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, or 0 when none is, plus the playlist's playback state
     * name and current index. commit writes synchronously, so the values are in place before a
     * later refreshPlaylistView reads the list index.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }

        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt(PREFS_LIST_INDEX, index);

                if (playlist != null) {
                    editor.putString(PREFS_PLAYER_STATE, playlist.playbackState.name());
                    editor.putInt(PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Records the request, then asks for storage permission, with an explanation dialog first when
     * Android asks for one. The system replies through onRequestPermissionsResult under the same
     * code. With permission already held, the sound is set at once and the pending fields are
     * cleared.
     */
    private void requestSaveWithPermission(int requestCode, int viewId) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = viewId;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String title = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio324091.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        };

                showPermissionDialog(title, handler, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_RINGTONE:
                    setRingtone(viewId, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_NOTIFICATION:
                    setRingtone(viewId, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_ALARM:
                    setRingtone(viewId, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Only the three sound types have labels; any other type throws. The callers here pass only
     * TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
        }

        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise the request is
     * remembered for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Creates the adapter on the first call and later just swaps its playlist, then scrolls to the
     * saved list index. With a service connected, a pending auto-play starts only if the service
     * is stopped, or paused on a different playlist, so active playback is not interrupted;
     * without a service the request stays for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio324091));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences settings = getPreferences(Activity.MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt(PREFS_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean playlistPlaying = playlist
                            .isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped() ||
                            (audioService.isPaused()
                                    && !playlistPlaying)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (pendingAutoPlay) {
                    boolean playlistPlaying = playlist
                            .isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlistPlaying)) {
                        playTrack(0);
                    }
                } else {
                    // Nothing was pending, so there is nothing to clear.
                    return;
                }

                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Exactly one of the two buttons is visible: the pause button only when the service is playing
     * this playlist, the play button otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playVisible = (isPlaying && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Re-finds the seek bar each call, since onStop clears it. When the service plays this
     * playlist the bar is enabled and sized to the track duration, times and title are synced and
     * a new seek listener is installed; otherwise everything resets to 0:00, the no_track title
     * and a disabled bar.
     */
    private void refreshControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService != null && isPlayingThisPlaylist()) {
            String timeText;

            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The service's title replaces the shown one only when the view was cleared, no
                // text is known yet or the text is no_track, so an error message set by a
                // broadcast stays visible.
                if (titleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    timeText = TimeFormatter.format(currentPosition);
                } else {
                    currentPosition = 0;
                    seekBar.setProgress(currentPosition);
                    timeText = "0:00";
                }

                setCurrentTimeText(timeText);

                int totalDuration = audioService.getDuration();
                if (totalDuration != -1) {
                    timeText = TimeFormatter.format(totalDuration);
                } else {
                    timeText = "0:00";
                }

                setTotalTimeText(timeText);

                // Starts the once-a-second progress updates; they continue on their own while the
                // service keeps playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only on this playlist; the time label follows the
                    // thumb either way.
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingThisPlaylist()) {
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
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            setTrackTitle(getString(R.string.no_track));

            stopTimeBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * With -1 the active tint comes from the toolbar theme's text color; if the theme attribute is
     * missing it stays unchanged. The inactive tint is the theme's secondary color derived from
     * the active one, or equal to it without a theme. Shuffle and repeat start inactive; the other
     * controls get the active tint.
     */
    private void applyThemeColors(int statusBarScrimColor) {
        int theme;

        if (statusBarScrimColor == -1) {
            theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                statusBarScrimColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, theme));
                activeTint = statusBarScrimColor;
            }
        } else {
            activeTint = statusBarScrimColor;
        }
        inactiveTint = activeTint;

        theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveTint = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, theme), activeTint);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
    }

    /**
     * Repeat one gets its own icon; repeat all uses the plain icon with the active tint and off
     * uses it with the inactive tint. In ALL_TRACKS the second setColorFilter call replaces the
     * first, leaving the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView == null) {
            return;
        }

        switch (repeatMode) {
            case OFF:
                imageView.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                imageView.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                imageView.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                break;

            default:
                imageView.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Shuffle on changes only the tint and keeps the current drawable; any other mode restores the
     * shuffle drawable with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton == null) {
            return;
        }

        boolean on = (shuffleMode == Playlist.ShuffleMode.SHUFFLE);
        if (on) {
            imageButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        } else {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * False for a null URI or one equal to lastBadHtml, so a live stream whose URI is recorded
     * there skips the metadata download.
     */
    private boolean isNewBadHtml(String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * The expander built here carries only key, modes and id; the service expands it from the
     * resource array ids sent in the intent, saves the result and broadcasts PLAYLIST_EXPANDED.
     * The spinner runs until that broadcast or an expansion error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio324091.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio324091_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = PLAYLIST_FOLDER;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio324091_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio324091_track_files);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio324091_track_titles);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio324091_track_descriptions);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio324091_track_types);

        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign the new playlist to the playlist field first, so the matches check
        // compares the service's list with the new one. When the service holds some other playlist
        // the method returns without touching the service.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
                    // The service's stored index is not trusted if it is -1 or points at a
                    // different item in the new playlist from the one actually playing. Then the
                    // playing item is looked up again in the new playlist.
                    if (servicePlaylistIndex == -1 ||
                            !AudioItem.areSame(newPlaylist
                                    .getItem(servicePlaylistIndex), audioService.getCurrentItem())) {
                        // For example, the service stored index 3 but the new list has a different
                        // item there: the playing item is searched by identity and then by URI,
                        // and setCurrentIndex runs only for an index the new list accepts as
                        // valid.
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            servicePlaylistIndex =
                                    newPlaylist.indexOf(currentTrack);
                            if (servicePlaylistIndex == -1) {
                                servicePlaylistIndex =
                                        newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            servicePlaylistIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(servicePlaylistIndex)) {
                        newPlaylist.setCurrentIndex(servicePlaylistIndex);
                    }
                }
                // The new playlist takes the service's playback state whenever the service already
                // had a playlist.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Both the timer and the time view must exist; forcing VISIBLE undoes a blink that stopped on
     * the hidden phase.
     */
    private void stopTimeBlink() {
        if (timeBlinker == null || currentTimeView == null) {
            return;
        }

        timeBlinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Gate for most service-driven UI: false without a service or playlist, otherwise whether the
     * service's playlist isSameAs the local one.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null &&
                playlist != null) {
            return playlist.isSameAs(audioService.getPlaylist());
        } else {
            return false;
        }
    }

    /**
     * statusText is recorded even when no title view exists, so the text is still saved and
     * restored with the instance state.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * With a preferences object the stored name, default OFF, always yields a mode, so the
     * playlist and service fallbacks apply only when getPrefs gives null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            repeatMode = Playlist.RepeatMode.valueOf(settings
                    .getString(PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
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

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(settings
                    .getString(PREFS_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    /**
     * Fixed file name, so the modes are shared by every activity using this name, unlike
     * getPreferences, which is keyed to the activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * PHONE_TYPE_NONE is what devices without a cellular radio report.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;   // don't know - assume it does
    }

    /**
     * Below API level M there is no runtime check for writing system settings, so it counts as
     * granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Records the request and offers to open the system page that lets this package write
     * settings; the answer returns through onActivityResult with REQUEST_WRITE_SETTINGS. Declining
     * or cancelling clears the pending fields.
     */
    private void requestWriteSettings(int requestCode, int viewId) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = viewId;

        String title = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.evnelia.moba.ml.yuassana"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

        showPermissionDialog(title, handler, onCancelListener);
    }

    /**
     * One listener serves both buttons, so each caller's switch tells OK from Cancel by the which
     * argument, and Cancel lands in its default branch.
     */
    private void showPermissionDialog(String title, DialogInterface.OnClickListener handler,
                                      DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder
                .setMessage(title)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Null or empty text is ignored.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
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
     * Sets the mode on the local and service playlists, shuffling when shuffle is turned on. The
     * service's list is shuffled only if there is no local list or its order differs from the
     * local one; when the service holds the same instance, it was already shuffled above and is
     * not shuffled twice. The mode is then saved and optionally toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            boolean shuffle = (playlist != null ? !servicePlaylist.hasSameOrder(playlist) :
                    true);

            servicePlaylist.shuffleMode = shuffleMode;
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && shuffle) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFS_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies the mode to the service and the local playlist, updates the icon and saves the mode
     * name for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFS_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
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
     * Reacts to the playlist manager. PLAYLIST_LOADED and PLAYLIST_EXPANDED adopt the manager's
     * playlist with the saved modes reapplied, sync it into the service, redraw and refresh icons;
     * PLAYLIST_NOT_LOADED starts an expansion and ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean resetPlayback = false;

            if ("com.evnelia.moba.ml.yuassana.Audio324091.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the service has no
                // playlist or is on the one this screen showed, so only then is the service moved
                // onto the new list.
                resetPlayback = (audioService != null) ? audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist) : false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio324091_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // A loaded playlist is saved again right away; an expanded one is not, as the
                    // expand request already asked the manager to save after expanding.
                    savePlaylistFile();

                    if (resetPlayback && audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshControls();
                    // If the service is paused on this playlist the time starts blinking, as it
                    // would on a Paused broadcast.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            } else if ("com.evnelia.moba.ml.yuassana.Audio324091.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.evnelia.moba.ml.yuassana.Audio324091.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                resetPlayback = (audioService != null) ? audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist) : false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio324091_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (resetPlayback && audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if ("com.evnelia.moba.ml.yuassana.Audio324091.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.evnelia.moba.ml.yuassana.Audio324091.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // valueOf requires the extra to be a PlaylistStatus constant name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }

                        case ERROR_LOADING: {
                            break;
                        }

                        case ERROR_SAVING: {
                            break;
                        }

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

    /**
     * Updates controls from AudioService broadcasts, but only while the service is playing this
     * playlist; broadcasts about other playlists are dropped before any action is examined.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.STATE");
                intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Stopped clears position and time and shows the play button; a real title is
                    // replaced by empty text, while no_track stays.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing already shows the pause button and resets the position, before the
                    // service reports Playing.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Playing does a full refresh, which also restarts the once-a-second progress
                    // updates.
                    case Playing:
                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // The list is redrawn after every state change so rows can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions are applied only while the seek bar is cached.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleText = intent
                        .getStringExtra("com.evnelia.moba.ml.yuassana.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text is blanked when the service is
                // stopped and the screen is not already showing no_track, matching the Stopped
                // branch above.
                if (titleText == null || titleText.length() == 0) {
                    titleText = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        titleText = "";
                    }
                }
                setTrackTitle(titleText);
            } else if ("com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.evnelia.moba.ml.yuassana.broadcast.ERROR".equals(action)) {
                // Errors are shown in place of the title; refreshControls leaves them there until
                // the title is no_track or the view is cleared.
                String errorText = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's record of each playlist item with the
     * files on disk and the network rules, and marks the item now playing. It returns whether any
     * record changed; onPostExecute then redraws the list unless the task was cancelled. The loops
     * check isCancelled, so a cancel ends a pass early.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio324091 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cacheUpdated = false;
            Playlist playlist = activity.playlist;

            if (playlist != null && activity.audioCacheService != null) {
                // These flags come from NetworkUtils: the first gates keeping files marked as
                // cached, the second gates downloading queued items.
                boolean wiFiAvailable = NetworkUtils.isCacheAllowed();
                boolean mobileToDownload = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean playlistPlaying = activity.playlist.isSameAs(activity.audioService
                            .getPlaylist());
                    AudioItem playingItem =
                            playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // When the service plays another playlist, the comparison is against
                            // AudioItem.empty() instead of the service's current item.
                            boolean isPlayingItem = item.matches(playingItem);

                            if (activity.audioCacheService.isItemReady(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // A cached flag is kept only when caching is allowed and the
                                    // file exists; a DOWNLOADED item becomes flagged as cached
                                    // under the same test, or drops back to NONE.
                                    if (!(wiFiAvailable && isCachedFile(activity, cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        cacheUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wiFiAvailable && isCachedFile(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    cacheUpdated = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items download only when downloading is allowed; items
                                // marked playing or streaming that are no longer the playing item
                                // become STOPPED.
                                if (mobileToDownload &&
                                        state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING)
                                        && (!playlistPlaying || !isPlayingItem)) {
                                    activity.audioCacheService.setItemState(uri,
                                            CacheItem.CacheState.STOPPED);
                                    cacheUpdated = true;
                                }
                            }

                            // The playing item is marked STREAMING, PLAYING or PAUSED from the
                            // service; in any other service state it is skipped and does not count
                            // as a change.
                            if (playlistPlaying && isPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(uri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(uri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemState(uri,
                                            CacheItem.CacheState.PAUSED);
                                }
                                cacheUpdated = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the cached flag and the DOWNLOADED state are
                    // reconciled; playback states are left as they are.
                    int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.isItemReady(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (wiFiAvailable && isCachedFile(activity, cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wiFiAvailable && isCachedFile(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                cacheUpdated = true;
                            }
                        }
                    }
                }
            }

            return cacheUpdated ? Boolean.TRUE : Boolean.FALSE;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is always the Boolean returned by doInBackground.
            boolean cacheUpdated = ((Boolean) result).booleanValue();

            if (!isCancelled()) {
                if (cacheUpdated) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        /**
         * True only with a cache service, a non-empty file name and an existing file at the path
         * the service gives for it.
         */
        private boolean isCachedFile(Audio324091 activity, String filename) {
            if (activity.audioCacheService != null) {
                if (filename != null && filename.length() > 0) {
                    String path = activity.audioCacheService.getItemPath(filename);
                    if ((new File(path)).exists()) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
    }
}
