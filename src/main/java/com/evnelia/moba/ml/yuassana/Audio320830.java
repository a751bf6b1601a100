/*
 * Runs a playlist screen that lists tracks and drives a separately running playback service,
 * partly through bound method calls and partly through started intents. It follows that service, a
 * ringtone service and a playlist manager service through local broadcasts. The playlist is either
 * built straight from resource arrays or obtained from the manager, which loads a saved JSON file,
 * expands the resources when nothing usable loads, saves on stop and reports each outcome by
 * broadcast. Shuffle and repeat modes live in shared preferences and are copied into both the
 * activity's and the service's playlist. onStart binds and registers receivers, onStop saves,
 * unbinds and unregisters, and because binding completes later, most service calls are
 * null-checked.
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
 * Acts as the click listener for the transport and mode controls wired in onCreate, and as both
 * the row-click and the row-context-menu listener of the PlaylistAdapter that
 * refreshPlaylistAdapter creates with this activity in those roles.
 */
public class Audio320830 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean shouldRefresh = true;


    /**
     * One helper shared by all instances; isParentReachable asks it whether the parent screen can
     * be reached.
     */
    private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();

    /**
     * Holds the last swatch color from onToolbarSwatchReady, which also paints it onto the
     * controls bar; a swatch of -1 leaves it unchanged.
     */
    private int toolbarColor;

    /**
     * Mirror of the text last given to setTrackTitle, kept even when the title view cannot be
     * found. It is saved and restored across recreation, and several places compare it with the
     * no-track string to decide whether a title may be replaced or cleared.
     */
    private String statusText;

    /**
     * Set in playerConnection.onServiceConnected and cleared in onDestroy; because binding
     * completes after onStart returns, callers check it for null before use.
     */
    private AudioService audioService;
    /**
     * Registered with the local broadcast manager in onStart and unregistered and set to null in
     * onStop, so null means not registered; the ringtone and playlist-manager receiver fields
     * follow the same rule.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Set when cacheConnection connects and cleared when it disconnects.
     */
    private boolean cacheBound;

    /**
     * Bound cache service; when it is null the context-menu cache actions fall back to starting
     * the cache service with an intent, and CacheSyncTask does no reconciliation.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Background reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Content view of track-info dialog 2, inflated in onCreateDialog and filled in
     * onPrepareDialog; onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the dialog's scroll view, saved with the instance state and
     * reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts for the dialog's sections, filled by showTrackInfo and round-tripped through the
     * instance state bundle so a recreated activity can rebuild the dialog; a null or empty
     * section is hidden.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose information is being fetched while progress dialog 3 is up; it is saved as a
     * parcelable, and a non-null restored value marks a dialog being restored.
     */
    AudioItem gettingTrackItem;
    /**
     * Running fetch task, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A URI for which live metadata is not fetched again; hasNewHtml compares item URIs against
     * it. Declared volatile so a write from another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the track list comes through the playlist manager rather than straight from
     * resources; it decides whether onStop saves the playlist and whether onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both a playlist and the service are present;
     * onServiceConnected and refreshPlaylistAdapter consume it, but only after checking
     * autoPlayTrack first.
     */
    private boolean autoPlayPending;
    /**
     * Set when the platform asks for a non-configuration instance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Assumed non-null once onCreate has run; several methods call getAdapter on it without a
     * check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action whose expanded action view serves as the progress indicator; null until
     * onCreateOptionsMenu keeps it, and null again whenever the menu drops the refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a progress request made before the refresh item existed; onCreateOptionsMenu replays
     * it, and it survives recreation through the bundle.
     */
    private boolean progressStartPending;
    /**
     * Whether the options menu keeps the refresh item; set in onCreate for manager-driven
     * playlists and restored from the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while track-info dialog 2 is meant to be visible; the dialog's OK and cancel handlers
     * clear it, and onCreate restores it from the bundle.
     */
    boolean showingTrackInfo;

    /**
     * The activity's own playlist. Manager broadcasts replace it, and onServiceConnected swaps in
     * the service's object when isSameAs reports equal contents, so from then on both sides share
     * one current index and one set of modes.
     */
    private Playlist playlist =
            null;
    /**
     * Cleared when the cache connection drops.
     */
    private CacheSession cacheConnectionHolder;
    /**
     * Views looked up lazily on first use; onStop clears trackTitleView and seekBar so the next
     * use finds the views again, and updatePlaybackUi looks the seek bar up on every call.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Persistent fields
    int accentColor = -1;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and row waiting on the write-settings
     * screen or a storage permission prompt; -1 in both means nothing is pending, and the deny,
     * cancel and completion paths reset both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from the stored preference in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Instance fields
    private Toast toast = null;
    /**
     * Tint for active controls; applyThemeColors replaces both this and inactiveColor.
     */
    private int activeColor = -0x20000001;
    private int inactiveColor = -0x20000001;
    /**
     * serviceBound is true from connection until disconnection or onStop; serviceBinding marks a
     * bindService call whose connection may not have arrived yet. onStart binds only when both are
     * false, and onStop unbinds when either is true, then clears both.
     */
    private boolean serviceBound = false;

    private boolean serviceBinding = false;
    /**
     * Feature switches deciding which context-menu entries are added and honoured;
     * shareMenuEnabled separately decides whether the options menu keeps its share action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Visibility the blinker applies on its next tick; it flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created along with the activity on the UI thread, so runnables posted to it run there;
     * showTrackInfo relies on this to touch dialogs from whatever thread calls it.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display captured in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means none, and it is reset to -1 once acted on.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the playback service binding started in onStart or playTrack.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {

            // Get the service object
            ServiceBinder audioBinder =
                    (ServiceBinder) binder;
            // The binder exposes the service through serviceRef; the cast assumes the bound
            // service is an AudioService.
            audioService = (AudioService) audioBinder.serviceRef.get();
            serviceBound = true;

            // Until now the controls showed the idle state, so the UI is refreshed as soon as the
            // service is known.
            updatePlaybackUi();

            // If service is paused on our playlist, blink the current time
            if (audioService != null) {
                // A service already paused on this playlist starts the time blink, the same
                // reaction the Paused broadcast triggers.
                if (isPlayingCurrentPlaylist()) {
                    AudioService.PlaybackState state =
                            audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }

            // If we have an existing playlist, ensure that the service uses it
            if ((playlist != null) && (audioService != null)) {
                // Reconciles the two playlists: an empty service playlist takes ours without
                // auto-play; an equal one replaces ours so both share one object and the adapter
                // shows the service's current track; a different one is left alone at this step.
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) ||
                        (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // The launch intent's track wins over autoPlayPending, and both are cleared so
                // neither fires again on a later reconnect.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are drawn from the stored preferences rather than from the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService still refers to the old service object.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service is first switched to its shared data file and then loads this
     * activity's own cache file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {

            // Get the service object
            ServiceBinder cacheBinder =
                    (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) cacheBinder.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadCache("Audio320830_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheConnectionHolder = null;
        }
    };

    /**
     * Toggles the current-time label between visible and invisible while playback is paused;
     * stopTitleBlink stops it and leaves the label visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ?
                        TextView.VISIBLE :
                        TextView.INVISIBLE );
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Self-rescheduling progress poll: each run reads the service position and posts itself again
     * after 1000 ms while the service is playing, so the chain ends by itself on pause or stop and
     * when the service or seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }

            int seekPosition = audioService.getPosition();
            // -1 from the service means no position; the label then shows 0:00.
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText(TimeFormatter.format(seekPosition));
            } else {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Static entry points that let helper classes in the package reach this instance's private
     * methods and fields; the clearing helpers return their new value so they can be used inside
     * an expression.
     */
    static void showTrackInfo(Audio320830 audio, AudioItem item, TrackMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    static int resetTrackInfoScrollY(Audio320830 activity) {
        activity.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearGettingTrackItem(Audio320830 activity) {
        activity.gettingTrackItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Audio320830 activity) {
        activity.trackInfoTask = null;
        return null;
    }

    /**
     * Builds the share text for an item: the title, then artist, album and year in parentheses
     * joined by commas, then the URI for remote items. For example title Song, artist Ann, no
     * album and year 1999 give Song (Ann, 1999). An untitled item falls back to its URI and a null
     * item gives an empty description; the result is passed through the listening_to format in
     * every case.
     */
    private String describeTrack(AudioItem item) {
        String trackDescription = "";
        if (item != null) {
            String trackName = item.title;
            if ((trackName != null) &&
                    (trackName.length() > 0)) {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean haveArtist = ((trackArtist != null) &&
                        (trackArtist.length() > 0));
                boolean haveAlbum = ((trackAlbum != null) &&
                        (trackAlbum.length() > 0));
                boolean haveYear = ((trackYear != null) &&
                        (trackYear.length() > 0));
                // Only present parts are listed, so no stray commas appear; with only an album the
                // text is Title (Album).
                if (haveArtist || haveAlbum || haveYear) {
                    trackName += " (";
                    if (haveArtist) {
                        trackName += trackArtist;
                        if (haveAlbum) {
                            trackName += ", " + trackAlbum;
                        }
                        if (haveYear) {
                            trackName += ", " + trackYear;
                        }
                    } else if (haveAlbum) {
                        trackName += trackAlbum;
                        if (haveYear) {
                            trackName += ", " + trackYear;
                        }
                    } else if (haveYear) {
                        trackName += trackYear;
                    }
                    trackName += ")";
                }
                // Remote items get their URI appended after a space.
                if (item.isRemote()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += item.uri;
                }
                trackDescription = trackName;
            } else {
                // Without a title the URI alone is used; with neither, the description stays
                // empty.
                String trackUriString = item.uri;
                if ((trackUriString != null) && (trackUriString.length() > 0)) {
                    trackDescription = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Continues a ringtone, notification or alarm request once write-settings access is confirmed.
     * It records the request so callbacks arriving later know what to finish, then starts the
     * ringtone service at once when storage write access is granted, or asks for the permission,
     * going through a rationale dialog first when the platform advises one. The grant arrives in
     * onRequestPermissionsResult keyed by the same request code.
     */
    private void handleStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // See if we have permission to save the files
        int permissionCheck = ContextCompat.checkSelfPermission(
                this,
                "android.permission.WRITE_EXTERNAL_STORAGE");
        // Any result other than granted means the rationale dialog or the system prompt
        // must run first.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // True when the platform advises explaining the request first; the system prompt then
            // appears only after the user accepts the dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener clickListener =
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingRequestCode rather than the parameter,
                                // because this runs later, from the dialog.
                                ActivityCompat.requestPermissions(Audio320830.this,
                                        new String[]
                                                {"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or any other button drops the pending request so a
                                // stale row index is not acted on later.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(Audio320830.this,
                        new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                        requestCode);
            }
        } else {
            // Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4
            switch (requestCode) {
                // With the permission already present the action runs immediately; any other
                // request code does nothing here, and the pending values are cleared either way.
                case 1:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, accepting a copy no older
     * than maxAgeMillis; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver. Callers pass one day, 24*60*60*1000 = 86,400,000 ms,
     * or 0 when onCreate is restoring the track-info dialog.
     */
    private void loadPlaylistFromCache(long maxAgeMillis) {
        Intent loadIntent =
                new Intent("com.evnelia.moba.ml.yuassana.Audio320830.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio320830_PlaylistManager.class);
        loadIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME",
                "Audio320830_playlist.json");
        loadIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Fills the track-info fields and opens dialog 2 for an item once its metadata is available or
     * known to be absent. The task and item are cleared first, which turns the progress dialog's
     * cancel handler into a no-op, and the dialog work is posted to the UI handler.
     */
    private void showTrackInfo(final AudioItem item,
                               final TrackMetadata info) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Closes the progress dialog and discards its managed instance, so the next
                    // fetch builds a fresh one.
                    removeDialog(3);
                    String trackInfoTitleString = item.title;
                    String trackInfoShoutcastString = "";

                    // No metadata, given as null or as the object TrackMetadata.empty() returns
                    // (compared by reference), shows just the title and leaves the stream
                    // statistics text empty, which hides that section.
                    if ((info == null) || (info == TrackMetadata.empty())) {
                        trackInfoTitle = trackInfoTitleString;
                    } else {
                        // The stream title goes after a blank line under the item title; the
                        // statistics text lists online status, current and unique listeners, peak,
                        // maximum and bitrate, one per line.
                        String ls = System.getProperty("line.separator");
                        if (info.getStreamTitle().length() > 0) {
                            trackInfoTitleString += ls + ls +
                                    info.getStreamTitle();
                        }
                        trackInfoTitle = trackInfoTitleString;
                        trackInfoShoutcastString +=
                                Audio320830.this.getString(
                                        (info.online != 0) ?
                                                R.string.metadata_status_online :
                                                R.string.metadata_status_offline
                                );
                        trackInfoShoutcastString += ls;
                        trackInfoShoutcastString += getString(
                                R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        trackInfoShoutcastString += ls;
                        trackInfoShoutcastString += getString(
                                R.string.metadata_peak_listeners,
                                info.peakListeners);
                        trackInfoShoutcastString += ls;
                        trackInfoShoutcastString += getString(
                                R.string.metadata_max_listeners,
                                info.maxListeners);
                        trackInfoShoutcastString += ls;
                        trackInfoShoutcastString += getString(
                                R.string.metadata_bitrate,
                                info.bitrate);
                    }
                    trackInfoShoutcast = trackInfoShoutcastString;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The first call builds the dialog in onCreateDialog; each call then runs
                    // onPrepareDialog, which copies these fields into the views.
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button by mode; SHUFFLE only changes the tint and keeps whatever drawable
     * is set, while the other modes reset the drawable and use the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp
                            )
                    );
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp
                            )
                    );
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist, then to the service's playlist, redraws
     * the indicator, stores the mode under PLAYLIST_MODE and toasts the message when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String whatHappened) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        boolean reorderServiceList = false;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is reshuffled only when our playlist is null or hasSameOrder
                // reports a different order, which keeps a list already matching ours from a
                // second shuffle.
                reorderServiceList = ((playlist == null) ||
                        !servicePlaylist.hasSameOrder(playlist));
            }
            if (reorderServiceList) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor preferenceEditor = settings.edit();
            if (preferenceEditor != null) {
                String modeName = mode.name();
                preferenceEditor.putString("PLAYLIST_MODE", modeName);
                // commit writes synchronously, so a getShuffleMode call right afterwards reads the
                // new value.
                preferenceEditor.commit();
            }
        }

        if (whatHappened != null) {
            if (whatHappened.length() > 0) {
                showToast(whatHappened);
            }
        }
    }

    /**
     * ONE_TRACK gets the repeat-one icon; OFF and ALL_TRACKS share the plain repeat icon and
     * differ only by inactive versus active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatImageView =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            switch (mode) {
                case OFF:
                    repeatImageView.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp
                            )
                    );
                    repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatImageView.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp
                            )
                    );
                    repeatImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatImageView.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp
                            )
                    );

                    repeatImageView.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary)
                    );
                    repeatImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatImageView.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp
                            )
                    );
                    repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the repeat mode to the service and to our playlist, redraws the indicator, stores it
     * under REPEAT_MODE and toasts the message when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String whatHappened) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor preferenceEditor = settings.edit();
            if (preferenceEditor != null) {
                String modeName = mode.name();
                preferenceEditor.putString("REPEAT_MODE", modeName);
                preferenceEditor.commit();
            }
        }

        if (whatHappened != null) {
            if (whatHappened.length() > 0) {
                showToast(whatHappened);
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button constant; the
     * cancel listener covers dismissal with back or by touching outside.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        final android.support.v7.app.AlertDialog confirmDialog =
                new android.support.v7.app.AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, clickListener)
                        .setNegativeButton(android.R.string.cancel, clickListener)
                        .setOnCancelListener(cancelListener).create();
        confirmDialog.show();
    }

    /**
     * Shows one of play and pause and hides the other: pause only when the service is playing this
     * activity's playlist, play otherwise, including while another playlist plays.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingCurrentPlaylist = isPlaying &&
                isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            int visibility = isPlayingCurrentPlaylist ?
                    ImageButton.GONE :
                    ImageButton.VISIBLE;
            playButton.setVisibility(visibility);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            int visibility = isPlayingCurrentPlaylist ?
                    ImageButton.VISIBLE :
                    ImageButton.GONE;
            pauseButton.setVisibility(visibility);
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service gives for it.
     */
    private boolean hasCachedFile(String fileName) {
        return (audioCacheService != null) &&
                (fileName != null) &&
                (fileName.length() > 0) &&
                new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * False for null or for the URI held in lastBadHtml; onPrepareDialog then shows empty metadata
     * instead of starting a network fetch.
     */
    private boolean hasNewHtml(String html) {
        return ((html != null) && (!html.equals(lastBadHtml)));
    }

    /**
     * Records the request and offers to open the system write-settings screen for the package in
     * the URI; that screen returns through onActivityResult with request code 50, which resumes
     * the request through handleStoragePermission when access was granted.
     */
    private void showWriteSettingsRationale(int requestCode,
                                            int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener clickListener =
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.evnelia.moba.ml.yuassana"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                clickListener, cancelListener);
    }

    /**
     * Installs a newly loaded or expanded playlist in the service without losing its place. When
     * the service's list does not match the activity's current one but has the same content as the
     * new list, the service's current track is located in the new list: by the same index if that
     * slot holds the same item, else by item, else by URI. If the service's list matches neither,
     * nothing changes; with no service list at all the new list is installed directly.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Find the service's current track in the new playlist
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // Example: the service is at index 3 playing X, and in the new list X sits at
                    // 5. Slot 3 holds something else, so indexOf finds 5 and the new list's
                    // current index becomes 5.
                    if ((currentTrack == -1) ||
                            (!AudioItem.areSame(
                                    newPlaylist.getItem(currentTrack),
                                    audioService.getCurrentItem()))) {
                        AudioItem audioItem =
                                audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentTrack =
                                    newPlaylist.indexOf(audioItem);
                            if (currentTrack == -1) {
                                // Try using the item's URI
                                currentTrack = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // An index that isValidIndex rejects, such as -1 from a failed lookup, leaves
                    // the new list's current index untouched.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The playback state is copied whenever the service has a list and the method did
                // not return early, including when its list matched the activity's.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reuses one Toast so a quick series of messages replaces the text instead of queueing; null
     * or empty messages are ignored.
     */
    private void showToast(String whatHappened) {
        if ((whatHappened != null) && (whatHappened.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(whatHappened);
                toast.show();
            }
        }
    }

    /**
     * Derives the active and inactive tints and applies them to the playback controls. An argument
     * of -1 means take the toolbar theme's text color; if the theme attribute is missing too, the
     * previous active color stays. The inactive color starts as the active one and is replaced by
     * the theme's secondary color when a toolbar theme exists. Shuffle and repeat get the inactive
     * tint here; their indicator updates apply the active tint when a mode is on.
     */
    private void applyThemeColors(int activeColor) {
        if (activeColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getTextColor(
                        ThemeUtils.resolveTheme(this, toolbarTheme));
                this.activeColor = activeColor;
            }
        } else {
            this.activeColor = activeColor;
        }
        inactiveColor = this.activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int toolbarInactiveColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.resolveTheme(this, toolbarTheme),
                    this.activeColor);
            inactiveColor = toolbarInactiveColor;
        }

        ImageView playButton = (ImageView)(findViewById(R.id.play));
        if (playButton != null) {
            playButton.setColorFilter(
                    this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)(findViewById(R.id.pause));
        if (pauseButton != null) {
            pauseButton.setColorFilter(
                    this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView labelView = (TextView) findViewById(R.id.track_title);
        if (labelView != null) {
            labelView.setTextColor(this.activeColor);
        }

        TextView timeView =
                (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.activeColor);
        }

        ImageView prevButton = (ImageView)(findViewById(R.id.prev));
        if (prevButton != null) {
            prevButton.setColorFilter(
                    this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)(findViewById(R.id.next));
        if (nextButton != null) {
            nextButton.setColorFilter(
                    this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator =
                (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeLabelView = (TextView) findViewById(R.id.time_total);
        if (timeLabelView != null) {
            timeLabelView.setTextColor(this.activeColor);
        }
    }

    /**
     * Checks each requirement in turn and shows a long toast for the first that fails: mounted
     * external storage, a playlist, a valid row with an item, a non-live item, and telephony when
     * the type is the phone ringtone. When all pass it starts SetRingtoneService with the item,
     * the playlist's folder and the type.
     */
    private void startSetRingtone(int trackIndex,
                                  int ringtoneType) {
        // Check that there is external storage available
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem copyItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    copyItem = playlist.getItem(trackIndex);
                }
                if (copyItem != null) {
                    // Live items are refused with a message naming the sound type.
                    if (copyItem.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // See if telephone is available
                        boolean telephonyAvailable = hasTelephony();

                        // Notification and alarm sounds are still set on devices without
                        // telephony; only the phone ringtone is refused there.
                        if (!telephonyAvailable &&
                                (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {

                            // Just warn them that the ringtone won't be set
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_ITEM", copyItem);
                            intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up once and reuses it afterwards.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView =
                    (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }


    /**
     * Starts playback of a row. The current index is set on the activity's playlist, but the item
     * is looked up through the adapter, and nothing is sent unless both that item and the service
     * exist. The service receives our playlist and a play intent carrying the index through
     * startService, which keeps it running apart from the binding.
     */
    private void playTrack(int trackId) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackId);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = (AudioItem)adapter.getItem(trackId);
        }

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            // Create and start service
            Intent audioIntent = new Intent(
                    audioService.getPlayAction(),
                    null, this,
                    audioService.getClass()
            );

            audioIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", trackId);
            startService(audioIntent);

            // Forces setTrackTitle to look the title view up again.
            trackTitleView = null;

            // Ensure updateUi is called
            if (!serviceBound) {
                // audioService is set but serviceBound is false here, for instance after a
                // disconnect; binding again ends in onServiceConnected, which refreshes the UI, so
                // the direct refresh is only needed while bound.
                serviceBinding = true;
                bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Sets current time label.
     *
     * @param text Text to be set to the label.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView =
                    (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Lower-cases Audio and appends _event, giving audio_event.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() +
                "_event";
    }

    /**
     * Gets a user-visible name for a ringtone type.
     *
     * @param ringtoneType The ringtone type whose name is desired.
     *
     * @return The user-visible name for that ringtone type.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        // Throws for any type other than the three ringtone constants; every caller in this class
        // passes one of them.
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
                throw new IllegalArgumentException(
                        "Invalid type: " + ringtoneType
                );
        }
        return getString(resId);
    }

    /**
     * statusText is updated even when the title view cannot be found, so the saved state and the
     * no-track comparisons still see the latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView =
                    (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager. A fresh
     * playlist carrying the key, automatic expand mode, the stored modes and this class name is
     * registered as the manager's current playlist before the service starts, and the EXPAND
     * intent names the four resource arrays and the file to save to afterwards. The refresh
     * progress runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING broadcast or onStop stops it.
     */
    private void expandPlaylist() {
        Intent expandIntent =
                new Intent(
                        "com.evnelia.moba.ml.yuassana.Audio320830.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Audio320830_PlaylistManager.class
                );

        Playlist.PlaylistExpander expandingPlaylist =
                new Playlist.PlaylistExpander(this);
        expandingPlaylist.key = "Audio320830/playlist_771580_688754_320830";
        expandingPlaylist.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expandingPlaylist.shuffleMode = getShuffleMode();
        expandingPlaylist.repeatMode = getRepeatMode();
        expandingPlaylist.id = getClass().getName();
        Audio320830_PlaylistManager.setCurrentPlaylist(expandingPlaylist.build());

        expandIntent.putExtra(
                "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio320830_track_files
        );
        expandIntent.putExtra(
                "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio320830_track_titles
        );
        expandIntent.putExtra(
                "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio320830_track_descriptions
        );
        expandIntent.putExtra(
                "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio320830_track_types
        );
        expandIntent.putExtra(
                "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME",
                "Audio320830_playlist.json"
        );
        expandIntent.putExtra(
                "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true
        );
        startService(expandIntent);
        startRefreshProgress();
    }

    /**
     * Shows the current playlist, creating the adapter once and afterwards only swapping its
     * playlist, then scrolls to the row saved under listIndex and acts on a pending auto-play
     * request.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio320830));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scroll to the previous position
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int initialIndex =
                    settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(initialIndex);
            }
        }

        // If there is an active playlist, see if the values here can be used
        boolean relaunch = false;
        // A pending request replays only when the service is stopped, or paused on a different
        // playlist; while the service plays, or is paused on this playlist, nothing restarts.
        // Example: autoPlayTrack 2 with the service paused on the same list leaves playback alone
        // and still resets autoPlayTrack to -1, so the request is consumed either way.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist =
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    relaunch = true;
                } else if (audioService.isPaused()) {
                    if (!samePlaylist) {
                        relaunch = true;
                    }
                }
                if (relaunch) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean samePlaylist =
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    relaunch = true;
                } else if (audioService.isPaused()) {
                    if (!samePlaylist) {
                        relaunch = true;
                    }
                }
                if (relaunch) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Named preferences file returned for every caller using this name; it stores PLAYLIST_MODE
     * and REPEAT_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(
                "com.evnelia.moba.ml.yuassana.AudioActivity", Context.MODE_PRIVATE
        );
    }

    /**
     * Reads the stored repeat mode with OFF as default. Enum.valueOf never returns null, so the
     * playlist and service fallbacks are reached only if no preferences object is returned; an
     * unknown stored name throws IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            String modeName = settings.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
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
     * Same scheme as getRepeatMode for the shuffle mode, with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            String modeName =
                    settings.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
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
     * Stores the first fully visible row under listIndex, using 0 when no row is fully visible,
     * plus the playlist's playback state and current index. Nothing is written before the layout
     * manager exists.
     */
    private void savePlaylistState() {
        // Figure out position to return to
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor preferenceEditor = settings.edit();
                if (preferenceEditor != null) {
                    preferenceEditor.putInt("listIndex", pos);
                    if (playlist != null) {
                        preferenceEditor.putString("playerState",
                                playlist.playbackState.name());
                        preferenceEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    preferenceEditor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is known and isSameAs reports its playlist as having the same
     * content as the activity's.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ((audioService != null) &&
                (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist()));
    }


    /**
     * Before API 23 the check is skipped and access is assumed; newer versions ask the system.
     */
    private boolean canWriteSettings() {
        boolean haveWriteSettings = true;
        if (Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.M) {
            haveWriteSettings = Settings.System.canWrite(this);
        }
        return haveWriteSettings;
    }

    /**
     * Telephony is assumed present unless the telephony manager reports PHONE_TYPE_NONE; a missing
     * manager counts as present.
     */
    private boolean hasTelephony() {
        boolean telephonyAvailable = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE
        );
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                telephonyAvailable = false;
            }
        }
        return telephonyAvailable;
    }

    /**
     * Expanding the refresh item's action view shows the progress; without the item yet, the
     * request is kept for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        boolean needsStart = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            needsStart = false;
        }
        progressStartPending = needsStart;
    }

    /**
     * Also drops any pending start, so a later menu creation does not show stale progress.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    /**
     * Redraws the playback controls from the service. If the service is absent or plays another
     * playlist, everything is reset to the idle state and the list is redrawn. Otherwise the seek
     * bar is enabled, ranged to the duration and positioned, the title is filled only when none is
     * shown yet, the progress poll starts when playing, and a seek listener is attached.
     */
    private void updatePlaybackUi() {
        seekBar =
                (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null) || (!isPlayingCurrentPlaylist())) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView recyclerView = this.recyclerView;
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(
                            audioService.getDuration());
                    // A title already set, for example from a now-playing broadcast, is kept; only
                    // a missing view, no text or the no-track text is replaced.
                    if ((trackTitleView == null) ||
                            (statusText == null) ||
                            (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition =
                            audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(
                                TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int trackDuration =
                            audioService.getDuration();
                    // A duration of -1 means unknown and shows 0:00.
                    if (trackDuration != -1) {
                        setTotalTimeText(
                                TimeFormatter.format(trackDuration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Each call made while playing posts another progress run.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress,
                                                  boolean fromUser) {
                        if (!fromUser) {
                            // We're not interested in programmatically generated changes to
                            //  the progress bar's position.
                            return;
                        }
                        if (audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                // Seeking applies only when the service is on this playlist, but
                                // the time label still follows the thumb.
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // We're not interested in this event.
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // We're not interested in this event.
                    }
                }
                );
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }


    /**
     * Hands the playlist to the playlist manager to be saved.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.evnelia.moba.ml.yuassana.Audio320830.PlaylistManager.action.SAVE",
                null,
                this,
                Audio320830_PlaylistManager.class
        );
        saveIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME",
                "Audio320830_playlist.json");
        // The manager reads the playlist from its static current slot, so it must be set before
        // the SAVE intent starts.
        Audio320830_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);

        return;
    }

    /**
     * Needs both the blinker and the label; the label is forced visible because a stopped blink
     * may have left it hidden.
     */
    private void stopTitleBlink() {
        if ((titleBlinker == null) || (currentTimeView == null)) {
            return;
        }
        titleBlinker.stop();
        currentTimeView.setVisibility(TextView.VISIBLE);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu: each entry's item id is the row position and its group id names
     * the action, and onContextItemSelected reads both back. Track info appears only for a
     * non-null item, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem contextItem =
                        playlist.getItem(position);
                if (contextItem != null) {
                    menu.setHeaderTitle(contextItem.title);
                    menu.add(6, position, 0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, position, 0,
                            R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, position, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Gets the current activity's title for analytics.
     *
     * @return The current activity's title for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio320830_activity_title);
    }

    /**
     * Gets the current activity type for analytics.
     *
     * @return The current activity's type for analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Gets the handle custom window color property indicating whether this
     * activity supports custom window colors.
     *
     * @return true if this activity supports custom window colors,
     * false if it doesn't.
     */

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Gets the parent class names.
     *
     * @return The parent class names.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Gets whether this is a child activity.
     *
     * @return true if this is a child activity, false if it's not.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen opened with code 50. When access is now
     * granted and both pending values are set, the stored request continues into the storage
     * permission step; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the request code of the write settings screen
        switch (requestCode) {
            case 50:
                boolean writeSettingsEnabled = canWriteSettings();
                if (writeSettingsEnabled) {
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                        handleStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        // Default behavior of onBackPressed()
        super.onBackPressed();

        return;
    }

    /**
     * Handles the transport and mode controls. Play hands the activity's playlist to the service
     * and starts it at the current index, 0 when there is no playlist. Prev and next go to the
     * service only while it plays this playlist; otherwise they move the selection in the local
     * list and redraw it. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                // Create and start service
                Intent audioIntent = new Intent(
                        audioService.getPlayAction(),
                        null, this,
                        audioService.getClass()
                );

                // Pass the index to the intent
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                audioIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", trackIndex);
                // Player type 0 is the same value onStart passes when binding.
                audioIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
                startService(audioIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }

        } else {
            if (id == R.id.pause) {
                if (audioService != null) {
                    Intent audioIntent =
                            new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            );
                    startService(audioIntent);
                }

            } else {
                if (id == R.id.stop) {
                    if (audioService != null) {
                        Intent audioIntent =
                                new Intent(
                                        audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass()
                                );
                        startService(audioIntent);
                    }

                } else {
                    if (id == R.id.prev) {
                        if (isPlayingCurrentPlaylist()) {
                            Intent audioIntent = new Intent(
                                    audioService.getRewindAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            );
                            startService(audioIntent);
                        } else {
                            // Move selected track to the previous track
                            if (playlist != null) {
                                playlist.previous();
                                RecyclerView recyclerView = this.recyclerView;
                                RecyclerView.Adapter adapter =
                                        recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                Toast.makeText(this,
                                        R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show();
                            }
                        }

                    } else {
                        if (id == R.id.next) {
                            if (isPlayingCurrentPlaylist()) {
                                Intent audioIntent = new Intent(
                                        audioService.getSkipAction(),
                                        null,
                                        this,
                                        audioService.getClass()
                                );
                                startService(audioIntent);
                            } else {
                                // Move selected track to the next track
                                if (playlist != null) {
                                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                                    RecyclerView recyclerView = this.recyclerView;
                                    RecyclerView.Adapter adapter =
                                            recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_no_playlist,
                                            Toast.LENGTH_LONG).show();
                                }
                            }

                        } else {
                            if (id == R.id.indicator_shuffle) {

                                // The stored mode, not the playlist's field, decides the new one,
                                // so the toggle works with no playlist loaded.
                                Playlist.ShuffleMode oldMode =
                                        getShuffleMode();
                                if (oldMode == Playlist.ShuffleMode.SEQUENTIAL) {
                                    setShuffleMode(
                                            Playlist.ShuffleMode.SHUFFLE,
                                            getString(R.string.audio_shuffle_is_on)
                                    );
                                } else {
                                    setShuffleMode(
                                            Playlist.ShuffleMode.SEQUENTIAL,
                                            getString(R.string.audio_shuffle_is_off)
                                    );
                                }
                            } else {
                                if (id == R.id.indicator_repeat) {

                                    Playlist.RepeatMode oldMode =
                                            getRepeatMode();
                                    switch (oldMode) {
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
                                            // Can't happen
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Runs a row context action. The item id carries the row position and the group id the action;
     * unknown groups and NO_POSITION go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Live and stored items take the same path here: the item is remembered and the
            // progress dialog opened, and onPrepareDialog(3) chooses how to fetch.
            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.source.isLive()) {
                            gettingTrackItem = audioItem;
                            showDialog(3);
                        } else {
                            gettingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                }
                break;

            case 1:
                // Ringtone
                if (ringtoneEnabled) {
                    // Write-settings access is checked before storage permission; the group id
                    // doubles as the request code that later callbacks switch on, and the
                    // notification and alarm groups below follow the same path.
                    if (canWriteSettings()) {
                        handleStoragePermission(1, position);
                    } else {
                        showWriteSettingsRationale(1, position);
                    }
                }
                break;

            case 2:
                // Notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(2, position);
                    } else {
                        showWriteSettingsRationale(2, position);
                    }
                }
                break;

            case 3:
                // Alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(3, position);
                    } else {
                        showWriteSettingsRationale(3, position);
                    }
                }
                break;

            case 4:
                // Share
                Intent shareIntent = null;
                // Sends the row's description as plain text; when that description is empty, the
                // app name fills the listening_to text instead.
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            String trackDescription = describeTrack(trackItem);
                            if (trackDescription.length() == 0) {
                                trackDescription = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, accentColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 11:
                // Play from the cache, downloading first if needed
                if (playlist != null) {
                    // Plays a row from the cache, downloading it first; only downloadable,
                    // non-live items qualify. A play intent with the row index, player type,
                    // playlist id, manager prefix and title is wrapped in a PendingIntent, with a
                    // second PendingIntent inside that reloads the playlist file. It goes to the
                    // cache service with the download request, directly when bound or through a
                    // DOWNLOAD intent carrying AUTOPLAY otherwise.
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && (audioItem.isDownloadable()) &&
                            (!audioItem.source.isLive())) {
                        // Separate generated request codes keep the two PendingIntents distinct,
                        // since PendingIntents whose request codes and intents match are reused
                        // rather than created anew.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.evnelia.moba.ml.yuassana.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio320830_PlaylistManager.getPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio320830_PlaylistManager.createLoadIntent(this,
                                "Audio320830_playlist.json");
                        playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            break;
                        }
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY_INTENT",
                                    playPendingIntent);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case 12:
                // Download
                if (playlist != null) {
                    // Downloads without auto-play; live or non-downloadable items are skipped.
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && (audioItem.isDownloadable()) &&
                            (!audioItem.source.isLive())) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service; this case has no intent fallback.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause
                if ((audioService != null) && (playlist != null) &&
                        (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(position))) {
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service is playing.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent audioIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(audioIntent);
                }
                break;

            case 17:
                // Stop
                if ((audioService != null) && (playlist != null) &&
                        (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(position))) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent audioIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(audioIntent);
                }
                break;

            case 18:
                // Seek to start
                if ((audioService != null) && (playlist != null)) {
                    // Restarts a row from its beginning: when the row is the service's current
                    // track the service seeks to 0, and in either case the cache service's stored
                    // progress for the row's URI is reset to 0 when it is bound. The list is
                    // redrawn only if one of these happened.
                    boolean haveCurrentItem =
                            ((playlist.isSameAs(audioService.getPlaylist())) &&
                                    (playlist.isCurrentIndex(position)));

                    boolean finish = false;
                    if (haveCurrentItem) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        finish = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        finish = true;
                    }

                    if (finish) {
                        RecyclerView recyclerView = this.recyclerView;
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Delete from cache
                if (playlist != null) {
                    // Deletes the row's cached copy, through the bound service or a DELETE intent.
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group reports the event consumed, even when its checks prevented any
        // action.
        return true;
    }

    /**
     * Sets up the screen and picks how the playlist arrives. The controls stub is inflated before
     * any control lookup, and the list gets a linear layout manager. A saved bundle restores the
     * track-info and menu state; the AutoPlayTrack extra is read only on a fresh start, so
     * recreation does not replay it. When the playlist manager is idle, an expandable playlist is
     * loaded from its cache file and a plain one is built from the resource arrays at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Handle startup intent
        Intent intent = getIntent();

        // Get the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title
        setToolbarTitle(R.string.Audio320830_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own root id instead of replacing it.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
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
        ImageButton shuffleButton =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton =
                (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Get reference to the RecyclerView
        this.recyclerView =
                (RecyclerView)findViewById(R.id.recycler);

        // Make sure RecyclerView knows that the content will not change size
        recyclerView.setHasFixedSize(true);

        // Set the layout manager of the recycler
        layoutManager =
                new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks an accent color not yet resolved.
        if (accentColor == -1) {
            accentColor =
                    AppInfo.getAccentColor(this);
        }

        boolean restoringDialog = false;
        if (savedInstanceState != null) {
            showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringDialog = showingTrackInfo;
            // The bundle keys read here must match those written in onSaveInstanceState exactly,
            // including LastBad7Html.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A dialog being restored, visible track info or a pending fetch, makes the playlist
            // cache load below use a maximum age of 0.
            if (gettingTrackItem != null) {
                restoringDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStartPending =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack =
                    intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        if (!Audio320830_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio320830_track_types,
                    R.array.Audio320830_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long playlistCachePeriod = (24 * 60 * 60 * 1000L);
                if (showingTrackInfo || restoringDialog) {
                    playlistCachePeriod = 0;
                }
                loadPlaylistFromCache(playlistCachePeriod);
            } else {
                // A non-expandable playlist needs no background work: it is built synchronously
                // from the four resource arrays with the stored modes and shown immediately.
                Playlist.PlaylistExpander playlistBuilder =
                        new Playlist.PlaylistExpander(this);
                playlistBuilder.key = "Audio320830/playlist_771580_688754_320830";
                Playlist.PlaylistExpander trackBuilder =
                        playlistBuilder.withResources(this,
                                R.array.Audio320830_track_files,
                                R.array.Audio320830_track_titles,
                                R.array.Audio320830_track_descriptions,
                                R.array.Audio320830_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // The manager is busy with an earlier request. Expandability is recomputed only on a
            // fresh start, since a recreated activity has restored it from the bundle, and an
            // expansion in progress shows the refresh progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio320830_track_types,
                        R.array.Audio320830_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio320830_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume should be controlled by the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout =
                (LinearLayout)findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad repeats this same ad load later.
        AdHelper.loadAd(this, layout);

        // Determine the display's rotation
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 derives the colors from the toolbar theme until onToolbarSwatchReady supplies a text
        // color.
        applyThemeColors(-1);
        return;
    }

    /**
     * Builds the managed dialogs: 3 is an indeterminate progress dialog shown while track info is
     * fetched, and 2 is the track-info dialog around trackInfoView. Both are filled or started in
     * onPrepareDialog rather than here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 3:
                // Getting track info
                ProgressDialog progressDialog =
                        new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the running fetch and removes the dialog so the next
                        // showDialog(3) creates it again; with no task running, cancelling only
                        // dismisses it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                }
                );
                dialog = progressDialog;
                break;

            case 2:
                // Track info
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView =
                        inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int choice) {
                                // OK and cancel both clear the flag so onPrepareDialog and
                                // onSaveInstanceState stop treating the dialog as shown.
                                showingTrackInfo = false;
                                return;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                                return;
                            }
                        })
                        .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu, forcing share into the action bar with an icon when sharing is
     * enabled and removing it otherwise. The refresh item is kept only when a refresh action is
     * needed, and a progress request made before the menu existed is replayed now.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // First inflate the menu to insert the items into it
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem audioShareItem =
                    menu.findItem(R.id.share);
            if (audioShareItem != null) {
                // Request that it display in the action bar
                audioShareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (audioShareItem != null) {
                    audioShareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    audioShareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Save a reference to the refresh menu item
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Let our parent add its items
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Repeats the content ad load when the base class signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout =
                (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);
    }


    /**
     * Cancels any fetch and drops the service reference; unbinding is done in onStop.
     */
    @Override
    protected void onDestroy() {
        // Cancel the background task, if running
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Share builds its text from the service's now-playing text when the
     * service has a track, adding the URI for remote items, else from the playlist's current item,
     * else from the app name. The shuffle items leave wasHandled false, so the base class sees
     * them too, and the repeat items count as handled only when a playlist exists. The result is
     * true when this method or the base class handled the item.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean wasHandled = false;

        boolean finish = false;
        switch (item.getItemId()) {
            // Shows the no-current-track message whatever the playback state.
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                wasHandled = true;
                break;

            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                wasHandled = true;
                break;

            case R.id.share:
                // Share described track
                Intent shareIntent = null;
                String trackDescription = "";
                if ((audioService != null) && (audioService.hasTrack())) {
                    String trackTitle =
                            audioService.getNowPlayingText();
                    if ((trackTitle != null) &&
                            (trackTitle.length() > 0) &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        trackDescription = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem =
                            audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.isRemote())) {
                        if (trackDescription.length() > 0) {
                            trackDescription += " ";
                        }
                        trackDescription += audioItem.uri;
                    }
                } else if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        AudioItem audioItem =
                                playlist.getCurrentItem();
                        trackDescription = describeTrack(audioItem);
                    }
                }
                if (trackDescription.length() == 0) {
                    trackDescription = getString(R.string.listening_to,
                            AppInfo.getAppName(this, accentColor));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                startActivity(shareIntent);
                wasHandled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                wasHandled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                wasHandled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    wasHandled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    wasHandled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    wasHandled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent audioIntent =
                            new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            );
                    startService(audioIntent);
                }
                wasHandled = true;
                break;

            default:
                break;
        }
        if (!wasHandled) {
            // Give our base class a crack at it
            boolean baseWasHandled =
                    super.onOptionsItemSelected(item);
            if (baseWasHandled) {
                finish = true;
            } else {
                // Give up
                finish = false;
            }
        } else {
            // We handled it
            finish = true;
        }
        if (finish) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Saves the list position and playback state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        // Call the superclass method first
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
        return;
    }

    /**
     * Fills dialog 2 from the track-info fields and, for dialog 3, starts the fetch whose
     * callbacks lead to showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        AudioItem item = null;
        switch (id) {
            case 2:
                // Track info
                if ((showingTrackInfo) && (trackInfoView != null)) {
                    TextView textView =
                            (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title shows the track_has_no_title string.
                        textView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0))?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    View view = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView =
                            (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // A section's heading, divider and text are shown together when its string is
                    // non-empty and hidden together otherwise; the same pattern repeats for album,
                    // year, statistics and description.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView =
                            (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView =
                            (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView =
                            (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView =
                            (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog has been laid out.
                            ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                final ScrollView theScrollView = (ScrollView) scrollView;
                                theScrollView.post(
                                        new Runnable() {
                                    public void run() {
                                        theScrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                }
                                );
                            }
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // Getting track info
                item = gettingTrackItem;
                // Live items fetch stream metadata through MetadataTask unless their URI is the
                // one in lastBadHtml. Asset items read the bundled file's descriptor through
                // AssetMetadataTask; other items go through FileInfoTask. A null item posts
                // Audio320830UnableToGetTrackInfoRunnable.
                if (item != null) {
                    if (item.source.isLive()) {
                        if (hasNewHtml(item.uri)) {
                            // Start a background task to collect the stream's metadata
                            gettingTrackItem = item;
                            Audio320830MetadataDownloadCallback listener = new Audio320830MetadataDownloadCallback(this, item);
                            MetadataTask metadataTask = new MetadataTask(listener);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[] {item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        gettingTrackItem = item;
                        Audio320830TrackInfoLoadedCallback listener = new Audio320830TrackInfoLoadedCallback(this, item);
                        if (item.isAsset()) {
                            // Read the track info from the bundled asset
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String fileName = item.uri;
                                // The asset path joins the playlist folder and the item's URI:
                                // folder audio and URI a.mp3 give audio/a.mp3, and a null or empty
                                // folder uses the URI alone.
                                String folder = (playlist != null) ? playlist.folder : null;
                                String path = (folder != null) && !"".equals(folder) ?
                                        folder + "/" + fileName : fileName;
                                assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the fetch state is cleared and
                                // Audio320830ShowTrackInfoRunnable is posted for the item instead.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Audio320830ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            FileInfoTask uriTask = new FileInfoTask(listener);
                            trackInfoTask = uriTask;
                            uriTask.execute(new String[] {item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Audio320830UnableToGetTrackInfoRunnable(this));
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * is shown; the repeat choice defaults to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int itemId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subMenuItem =
                        subMenu.findItem(itemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        // Can't happen
                        break;
                }
                MenuItem subMenuItem = subMenu.findItem(itemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request for codes 1 to 3 with the row in pendingTrackIndex; an
     * empty result array, as after cancellation, counts as denial. The pending values are cleared
     * after every code, including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return from the background a manager-driven playlist is refreshed: an EXPANDED status
     * expands again and a SAVED one reloads the file with a one-day limit; other statuses change
     * nothing.
     */
    @Override
    protected void onRestart() {
        // Call the superclass method
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus =
                    Audio320830_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistFromCache(24*60*60*1000L);
            }
        }
        return;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        // Call the superclass method first
        super.onResume();
    }

    /**
     * Marks a configuration-change handoff; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The scroll offset is taken from the live dialog view
     * only while the track info is shown; otherwise no offset is stored and onCreate falls back to
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Call base class to complete processing
        super.onSaveInstanceState(savedInstanceState);
        if (gettingTrackItem != null) {
            savedInstanceState.putParcelable ("GettingTrackInfo", gettingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady",
                progressStartPending);
        savedInstanceState.putBoolean("NeedRefreshAction",
                needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);

        return;
    }

    /**
     * Binds to the playback service and registers the three local receivers, each only if not
     * already done; onStop reverses all of it. The UI is drawn at the end, with the service
     * possibly not yet connected.
     */
    @Override
    protected void onStart() {
        // Call the superclass method first
        super.onStart();
        playerType =
                PodcastPreferences.getPlayerType(this);

        // Bind to audio service
        if ((!serviceBound) && (!serviceBinding)) {
            // Marking the bind as in progress lets onStop unbind even when the connection has not
            // arrived.
            serviceBinding = true;
            Intent audioIntent =
                    new Intent(
                            "com.evnelia.moba.ml.yuassana.audio.action.START",
                            null,
                            this,
                            AudioService.class
                    );
            audioIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for relevant broadcasts
        if (audioReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED");
            filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED");
            filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED");
            filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register to receive service status broadcasts
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evnelia.moba.ml.yuassana.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register to receive ringtone setting broadcasts
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.evnelia.moba.ml.yuassana.Audio320830.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evnelia.moba.ml.yuassana.Audio320830.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evnelia.moba.ml.yuassana.Audio320830.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evnelia.moba.ml.yuassana.Audio320830.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evnelia.moba.ml.yuassana.Audio320830.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register to receive playlist manager broadcasts
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Saves a manager-driven playlist unless the manager is already saving or expanding, cancels
     * the sync task, unbinds the player service, unregisters the receivers and drops cached views
     * so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        // Call the superclass method first
        super.onStop();
        if (playlistExpandable) {
            if (!Audio320830_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // Cancel and release the cache sync task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Release audio service state
        if (serviceBound || serviceBinding) {
            // Unbinds whenever a bind was made, connected or not, and clears both flags.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister broadcast receivers
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        stopTitleBlink();
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
        return;
    }

    /**
     * A swatch of -1 leaves the bar's background alone; the text color goes to applyThemeColors in
     * every case, where -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            // Get the toolbar color
            toolbarColor = swatchColor;
            LinearLayout toolbar =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (toolbar != null) {
                // Set the new background color
                toolbar.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies audio_main as the layout through the base class's no-argument hook.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    ////////////////////////////////////////////////////////////////////////
    // Inner classes

    /**
     * BroadcastReceiver for handling service status updates.
     *
     * @see android.content.BroadcastReceiver
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Applies playback service broadcasts, ignoring all of them unless the service is known
         * and on this playlist. A state change updates the controls for that state and redraws the
         * list so rows follow it; a position change moves the seek bar; a now-playing change sets
         * the title; an error shows its message as the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                // This isn't meant for us
                return;
            }
            if ("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED".equals(action)) {
                String stateString =
                        intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.STATE");
                intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
                // valueOf throws if the extra is missing or is not a state name.
                AudioService.PlaybackState playbackState =
                        AudioService.PlaybackState.valueOf(stateString);
                switch (playbackState) {
                    case Preparing:
                        // Set nowPlaying to the new track title
                        if (audioService != null) {
                            setTrackTitle(
                                    audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // updatePlaybackUi also restarts the progress poll.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    // Paused keeps the position shown and blinks it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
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
                        stopTitleBlink();
                        // A stopped service clears the title unless it already shows no-track.
                        if ((statusText != null) &&
                                (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                RecyclerView recyclerView = Audio320830.this.recyclerView;
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.evnelia.moba.ml.yuassana.extra.NOW_PLAYING_TEXT"
                );
                // An empty text becomes the no-track string; a non-empty one is blanked when the
                // service has stopped and the title is not the no-track string, the same rule the
                // Stopped state applies.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    // Don't set the title
                    if ((audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) &&
                            (!statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.evnelia.moba.ml.yuassana.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }


    /**
     * BroadcastReceiver for handling playlist manager updates.
     *
     * @see android.content.BroadcastReceiver
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies playlist manager results. LOADED and EXPANDED take the manager's current
         * playlist, apply the stored modes, sync it into the service and redraw; LOADED also saves
         * it back and updates the playback UI, while EXPANDED stops the refresh progress.
         * NOT_LOADED starts a fresh expansion, SAVED needs nothing, and ERROR stops the progress
         * only for an expansion failure.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evnelia.moba.ml.yuassana.Audio320830.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // If there is an active playlist, see if the values here can be used
                boolean startPlayback = false;
                if (audioService != null) {
                    // Computed against the old playlist, before it is replaced below.
                    // startPlayback can be true only when audioService is non-null, so the
                    // audioService calls under it need no further check.
                    startPlayback = (audioService.getPlaylist() == null) ||
                            (audioService.getPlaylist().isSameAs(playlist));
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist serviceOrPersistedPlaylist =
                        Audio320830_PlaylistManager.getCurrentPlaylist();

                if (serviceOrPersistedPlaylist != null) {
                    // Update playlist with start state
                    playlist = serviceOrPersistedPlaylist;
                    // The stored modes override whatever the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Sets the manager's current playlist to this same object and asks it to save
                    // the file.
                    savePlaylist();

                    if (startPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            AudioService.PlaybackState state =
                                    audioService.getPlaybackState();
                            if (state == AudioService.PlaybackState.Paused) {
                                if (titleBlinker != null) {
                                    titleBlinker.start();
                                }
                            }
                        }
                    }
                }

            } else if ("com.evnelia.moba.ml.yuassana.Audio320830.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Couldn't find playlist in cache.
                // Start fresh playlist expansion.
                expandPlaylist();

            } else if ("com.evnelia.moba.ml.yuassana.Audio320830.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // If there is an active playlist, see if the values here can be used
                boolean startPlayback = false;
                // Same test as in the LOADED branch, against the playlist about to be replaced.
                if (audioService != null) {
                    startPlayback = (audioService.getPlaylist() == null) ||
                            (audioService.getPlaylist().isSameAs(playlist));
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist =
                        Audio320830_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    // Update playlist with start state
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // No save here: the EXPAND request already asked the manager to save after
                    // expanding.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (startPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshProgress();
            } else if ("com.evnelia.moba.ml.yuassana.Audio320830.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.evnelia.moba.ml.yuassana.Audio320830.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Handle exception
                String statusString =
                        intent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a status name it does not know.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshProgress();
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
     * Background reconciliation between the playlist, the cache service's per-item records and the
     * playback service. It reads activity fields from a worker thread, so the activity field must
     * be set before execute. The result says whether any record changed, and onPostExecute then
     * redraws the list on the UI thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio320830 activity;

        @Override
        protected final Object doInBackground(Object[] arguments) {
            Playlist currentPlaylist = activity.playlist;
            boolean updatedList = false;
            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                // The first flag decides whether a cached record may stay cached, the second
                // whether queued downloads may start.
                boolean isNetworkConnected = NetworkUtils.isCacheAllowed();
                boolean isNetworkUnmetered = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isCurrentlyPlayingPlaylist =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() is the comparison
                    // target, and the state updates for the current track below are skipped
                    // anyway.
                    AudioItem currentItem = isCurrentlyPlayingPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; (trackIndex < trackCount) && (!isCancelled());
                         trackIndex++) {
                        AudioItem audioItem =
                                activity.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.matches(currentItem);
                            // Only records the cache service reports ready are reconciled.
                            if (activity.audioCacheService.isItemReady(uri)) {

                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(uri);

                                // Check if local cache state needs to be synced with actual
                                //  state of cache
                                if (cacheItem.cached) {
                                    // A record marked cached loses the flag when caching is not
                                    // allowed or its file is missing; this counts as a change.
                                    if (!(isNetworkConnected && activity.hasCachedFile(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        updatedList = true;
                                    }
                                } else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED record not yet flagged gains the flag when
                                    // caching is allowed and the file is present, else it falls
                                    // back to NONE; either outcome counts as a change.
                                    if (isNetworkConnected && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    updatedList = true;
                                }

                                CacheItem.CacheState itemState = cacheItem.state;
                                // Queued items start downloading when downloads are allowed and
                                // the item is downloadable and not live.
                                if (isNetworkUnmetered && (itemState == CacheItem.CacheState.QUEUED)) {
                                    if ((audioItem.isDownloadable()) && (!audioItem.source.isLive())) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if (((itemState == CacheItem.CacheState.PLAYING) ||
                                        (itemState == CacheItem.CacheState.STREAMING)) &&
                                        ((!isCurrentlyPlayingPlaylist) || (!isCurrentTrack))) {
                                    // PLAYING or STREAMING left on any item that is not the
                                    // service's current track becomes STOPPED.
                                    activity.audioCacheService.setItemState(
                                            uri, CacheItem.CacheState.STOPPED);
                                    updatedList = true;
                                }
                            }
                            if (isCurrentlyPlayingPlaylist && isCurrentTrack) {
                                // See if item's state should be updated
                                if (activity.audioService.isPlaying()) {
                                    // The service's current track gets STREAMING or PLAYING while
                                    // playing and PAUSED while paused; each of these writes counts
                                    // as a change, so a playing track redraws the list on every
                                    // run.
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(
                                                uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(
                                                uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updatedList = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(uri,
                                            CacheItem.CacheState.PAUSED);
                                    updatedList = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service only the cache flags are reconciled; queued
                    // downloads and play states are left alone.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; (i < trackCount) && (!isCancelled()); i++) {
                        AudioItem audioItem =
                                activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.isItemReady(uri)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!(isNetworkConnected && activity.hasCachedFile(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        updatedList = true;
                                    }
                                } else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                    if (isNetworkConnected && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    updatedList = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            // Boxed for the untyped AsyncTask; onPostExecute unboxes it.
            return new Boolean(updatedList);
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean updatedList = ((Boolean)result).booleanValue();
            // No redraw after cancellation or when nothing changed.
            if (!isCancelled() && updatedList) {
                RecyclerView recyclerView = activity.recyclerView;
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
