/*
 * Runs a playlist screen that binds to AudioService for playback and mirrors the service's state
 * in the seek bar, time labels, title and play/pause buttons. Audio324551_PlaylistManager loads,
 * expands and saves the list through intents, and PlaylistManagerReceiver takes its local
 * broadcasts. The playlist field and the audioService reference are shared state that connection
 * callbacks, receivers and handlers read and replace. Track info uses two managed dialogs:
 * choosing info sets pendingItem and shows dialog 3, whose prepare step starts a task, and results
 * fill the trackInfo fields before dialog 2 opens. onStart binds and registers receivers; onStop
 * undoes both.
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
 * Serves as its own click listener for the control buttons, and as the item click and context menu
 * listener handed to PlaylistAdapter in refreshAdapter.
 */
public class Audio324551 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so every instance shares it; isParentReachable is its only user here.
     */
    private static ActivityHelper parentChecker = new ActivityHelper();
    private static boolean enabled = true;
    /**
     * Texts shown by dialog 2, where onPrepareDialog shows a section only when its field is
     * non-empty. showTrackInfo and the helper callback and runnable classes write them, and
     * onSaveInstanceState carries them across recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoShoutcast, trackInfoYear, trackInfoDescription;
    /**
     * Item whose info is being fetched. It is non-null from the info menu choice until a result, a
     * failure or a cancel clears it. A non-null value at restore makes onCreate load the saved
     * playlist with a zero age limit.
     */
    AudioItem pendingItem;
    /**
     * -1 means not yet resolved, and onCreate replaces it with the app's accent color. The share
     * fallback passes it to AppInfo.getAppName.
     */
    int accentColor = -1;
    /**
     * Running info task. The progress dialog's cancel listener and onDestroy cancel it with
     * interruption allowed, and showTrackInfo drops the reference when metadata arrives.
     */
    TrackInfoTask infoTask;
    /**
     * hasNewHtml compares a live item's uri against this value; when they are equal, dialog 3
     * shows the item with empty metadata instead of starting a download. The value is kept across
     * recreation under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 should show track info; OK or cancel sets it false. It decides whether
     * onPrepareDialog fills the view and whether onSaveInstanceState reads the scroll offset.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's description. It is saved on recreation and reapplied
     * after the description text is set; new info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Assigned in onCreate. playTrack, updateControls and several handlers dereference it without
     * a null check, so they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarColor;
    /**
     * Ringtone request held while a permission dialog or the system settings screen is open; -1 in
     * either field means nothing is pending. The result handlers and the dialog's negative and
     * cancel paths reset both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private LocalBroadcastManager broadcastManager;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so a new message replaces the shown text rather than queueing
     * another toast.
     */
    private Toast toast = null;
    /**
     * Tints for active and inactive controls. These ARGB defaults hold until applyThemeColors
     * recomputes both.
     */
    private int activeTint = 0xDFFFFFFF;
    private int inactiveTint = 0xDFFFFFFF;
    /**
     * serviceBound turns true when playerConnection connects, while serviceBindRequested turns
     * true as soon as bindService is called. onStart binds only when both are false, and onStop
     * unbinds when either is true, so a bind whose connection has not arrived yet is still
     * released.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Null until playerConnection connects and again after onDestroy; onServiceDisconnected does
     * not clear it.
     */
    private AudioService audioService;
    /**
     * Connection to AudioService. On connect it refreshes the controls, reconciles the playlist
     * with the service, runs any pending autoplay and finally syncs the mode icons from
     * preferences.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The service comes out of ServiceBinder's serviceRef; the checks on audioService
            // below handle a null result.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateControls();
            // A paused service on this list restarts the blinking time label, as the Paused
            // broadcast does.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null)
                    blinkTimer.start();
            }
            if (playlist != null && audioService != null) {
                Playlist playlistFromService = audioService.getPlaylist();
                // A service with no list, or an empty one, gets this activity's list without
                // autoplay. If the service holds a list that isSameAs ours, this activity adopts
                // the service's instance, so both share index and playback state and the adapter
                // shows that copy.
                if (playlistFromService == null || playlistFromService.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(playlistFromService)) {
                        playlist = playlistFromService;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(playlistFromService);
                    }
                }
                // An explicit AutoPlayTrack from the launch intent wins over needsAutoPlay, and
                // both are cleared so autoplay fires once. This runs only when a playlist and a
                // service both exist; refreshAdapter performs the same step when the list arrives
                // later.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsAutoPlay = false;
                } else if (needsAutoPlay) {
                    playTrack(0);
                    needsAutoPlay = false;
                }
            }
            // The icons follow the stored modes rather than the service's, since getShuffleMode
            // and getRepeatMode read preferences first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its old reference until the next connect or
        // onDestroy.
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheSession cachedBinding;
    /**
     * On connect, points the cache service at audio_cache.dat and loads this activity's own cache
     * file. A disconnect also drops cachedBinding.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadCache("Audio324551_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cachedBinding = null;
        }
    };
    /**
     * Background cache reconciliation; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Several paths
     * compare it with the no_track string to decide whether to overwrite or blank the title. It
     * survives recreation as StatusText.
     */
    private String statusText;
    /**
     * Each flag gates both the matching entry added in onCreateItemContextMenu and its handling in
     * onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * View of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * When true, the share action is forced into the toolbar; when false, it is removed from the
     * menu.
     */
    private boolean showShareAction = true;
    private boolean blinkVisible = false;
    /**
     * Each tick flips the current time label between visible and invisible, making it blink while
     * playback is paused. stopBlinking stops the timer and leaves the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Created with the activity, so runnables posted to it run on the thread that built the
     * activity. The track info paths post their dialog changes here.
     */
    private final Handler handler = new Handler();
    /**
     * Refresh action from the options menu, or null when the menu is not built yet or lacks the
     * action.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh animation requested before refreshItem existed, so that
     * onCreateOptionsMenu can start it. It is kept across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action stays in the menu. It is set when the list is expandable and kept
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource arrays describe a list that Playlist.isExpandable accepts. Such lists
     * go through the playlist manager's load and expand path, and onStop and onRestart act only
     * for them.
     */
    private boolean playlistExpandable;
    /**
     * Set false in onCreate. When true, the first track plays once a playlist and a service are
     * both present, after which it is cleared.
     */
    private boolean needsAutoPlay;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    /**
     * Screen rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra of a fresh launch; -1 means none. The connection
     * callback or refreshAdapter consumes it once.
     */
    private int autoPlayTrack = -1;
    /**
     * Copies the service position into the seek bar and current time label, and reposts itself
     * after 1000 ms while the service is playing. Polling therefore ends on its own when playback
     * stops. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * Current list. PlaylistManagerReceiver replaces it on load or expand, and playerConnection
     * may swap in the service's instance when both hold the same list.
     */
    private Playlist playlist;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Static entry to the private showTrackInfo for code outside this class, such as a download
     * callback.
     */
    static void showTrackInfo(Audio324551 audio, AudioItem item, TrackMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    /**
     * These static setters return the value they store, 0 or null, so a caller can use the call as
     * an expression. The helper classes reset info state through them.
     */
    static int resetTrackInfoScrollY(Audio324551 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingItem(Audio324551 audio) {
        audio.pendingItem = null;
        return null;
    }

    static TrackInfoTask clearInfoTask(Audio324551 audio) {
        audio.infoTask = null;
        return null;
    }

    /**
     * Builds the share text for an item. With a title, any non-empty artist, album and year follow
     * in parentheses, joined by commas: title Song, artist A, empty album and year 1999 give Song
     * (A, 1999). A remote item gets a space and its uri appended. Without a title, the uri alone
     * is used. The result always goes through the listening_to format string, even when the text
     * is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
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
                text = title;
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum)
                            text += ", " + album;
                        if (hasYear)
                            text += ", " + year;
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear)
                            text += ", " + year;
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (item.isRemote()) {
                    if (text.length() > 0)
                        text += " ";
                    text += item.uri;
                }
            } else {
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0)
                    text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Sets a ringtone once storage permission is held; codes 1, 2 and 3 select ringtone,
     * notification and alarm sound. Code and index are saved first so a later permission result
     * can finish the job. With permission already granted the work runs now and both are cleared;
     * otherwise a rationale dialog is shown or the system is asked directly.
     */
    private void requestStoragePermissionAndSet(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the saved pendingRequestCode, so onRequestPermissionsResult
                                // sees the same code 1, 2 or 3 that chose the ringtone type.
                                ActivityCompat.requestPermissions(Audio324551.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or dismissing the rationale drops the pending request.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            else ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON list, passing maxAgeMs along as the
     * age limit. onCreate passes 0 while info was shown or pending and otherwise one day,
     * 86,400,000 ms, which is also what onRestart passes.
     */
    private void loadPlaylist(long maxAgeMs) {
        Intent i = new Intent("com.evnelia.moba.ml.yuassana.Audio324551.PlaylistManager.action.LOAD", null, this, Audio324551_PlaylistManager.class);
        i.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", "Audio324551_playlist.json");
        i.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(i);
    }

    /**
     * Shows info for a live item from downloaded metadata. The task and pending item are dropped
     * at once, and the dialog work is posted to handler. With metadata, a non-empty stream title
     * follows the item title after two line separators, and a status block lists online state,
     * current and unique listeners, peak, maximum and bitrate, one per line. Without metadata only
     * the item title is kept. Artist, album and year are blanked in both cases.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(3);
                    // empty() is compared by reference, so only that exact instance counts as no
                    // metadata.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String ln = System.getProperty("line.separator");
                        trackInfoTitle = metadata.getStreamTitle().length() > 0 ? item.title + ln + ln + metadata.getStreamTitle() : item.title;
                        trackInfoShoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + ln
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                + ln
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + ln
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + ln
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE only retints with the active color and keeps whatever drawable is set. Every other
     * mode restores the shuffle drawable with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
    }

    /**
     * Applies the mode to the local list and to the service's list, persists it under
     * PLAYLIST_MODE and shows message when it is non-empty. The menu paths pass null and get no
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist playlistFromService = null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        if (audioService != null)
            playlistFromService = audioService.getPlaylist();
        if (playlistFromService != null) {
            playlistFromService.shuffleMode = shuffleMode;
            // When hasSameOrder reports that the service's list already matches the local order,
            // for instance when both fields hold the instance shuffled just above, it is not
            // shuffled a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean doShuffle = true;
                if (playlist != null)
                    doShuffle = !playlistFromService.hasSameOrder(playlist);
                if (doShuffle)
                    playlistFromService.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is stored before the toast appears.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OFF and unknown values show the plain repeat drawable in the inactive tint. ALL_TRACKS shows
     * it in the active tint, and ONE_TRACK switches to the repeat-one drawable in the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatModeImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatModeImage != null)
            switch (repeatMode) {
                case OFF:
                    repeatModeImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeImage.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatModeImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeImage.setColorFilter(ThemeUtils.resolveColor(Audio324551.this, R.attr.colorPrimary));
                    repeatModeImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatModeImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatModeImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatModeImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeImage.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
    }

    /**
     * Sets the mode on the service and the local list, updates the icon, persists it under
     * REPEAT_MODE and shows message when it is non-empty.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by its which argument; back or
     * an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when playing is true and the service plays this activity's list;
     * otherwise the play button shows. Both buttons are looked up on first use.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True for a non-null string that differs from lastBadHtml; null gives false. While
     * lastBadHtml is null, any non-null string gives true.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    private static String getAnalyticsCategory() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Sends the user, after a confirm dialog, to the system screen where this package can be
     * allowed to modify system settings. Code and index are kept so onActivityResult can resume
     * under request code 50; declining or cancelling clears them.
     */
    private void requestWriteSettingsPermission(final int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        i.setData(Uri.parse("package:com.evnelia.moba.ml.yuassana"));
                        startActivityForResult(i, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded or expanded list to the service. If the service's list neither
     * matches the current list nor isSameAs newPlaylist, the method returns and the service keeps
     * its list. When it does not match the current list but is the same as newPlaylist, the
     * service's position is carried over. Every path that continues copies the service's playback
     * state and then replaces the service's list. A service without a list just receives
     * newPlaylist.
     */
    private void mergeWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist playlistFromService = audioService.getPlaylist();
            if (playlistFromService != null) {
                Playlist.checkState();
                if (!playlistFromService.matches(playlist)) {
                    if (!playlistFromService.isSameAs(newPlaylist))
                        return;
                    int playlistIndex = playlistFromService.getCurrentIndex();
                    // The service's stored index is used only while the new list holds the item the
                    // service reports as current at it. Otherwise the item is looked up in the new
                    // list, first by item and then by uri, since a reloaded list can hold equal
                    // tracks at other positions.
                    if (playlistIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(playlistIndex), audioService.getCurrentItem())) {
                        AudioItem itemFromService = audioService.getCurrentItem();
                        if (itemFromService != null) {
                            playlistIndex = newPlaylist.indexOf(itemFromService);
                            if (playlistIndex == -1)
                                playlistIndex = newPlaylist.indexOfUri(itemFromService.uri);
                        } else
                            playlistIndex = -1;
                    }
                    // Example: the service reports index 3, but the reload moved that track to 5.
                    // areSame fails at 3, indexOf finds 5, and the new list's current index
                    // becomes 5. If both lookups fail the index is -1, and isValidIndex leaves the
                    // new list's own current index.
                    if (newPlaylist.isValidIndex(playlistIndex))
                        newPlaylist.setCurrentIndex(playlistIndex);
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Creates one Toast on first use and reuses it; a null or empty message shows nothing.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * The total time label is looked up on first use and cached; onStop does not reset this cache.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    /**
     * Recomputes both tints and applies them to the controls. -1 means no palette color: the text
     * color of the toolbar theme becomes the active tint, or the previous active tint stays if
     * that theme attribute is missing. The inactive tint starts equal to the active one and
     * becomes the theme's secondary color when the theme resolves. Transport buttons, title and
     * time labels take the active tint; the shuffle and repeat indicators take the inactive one.
     */
    private void applyThemeColors(int paletteAccentColor) {
        if (paletteAccentColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveResourceId(Audio324551.this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                paletteAccentColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(Audio324551.this, toolbarThemeResId));
                activeTint = paletteAccentColor;
            }
        } else {
            activeTint = paletteAccentColor;
        }
        inactiveTint = activeTint;
        int toolbarThemeResId = ThemeUtils.resolveResourceId(Audio324551.this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            inactiveTint = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(Audio324551.this, toolbarThemeResId), activeTint);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null)
            playImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null)
            pauseImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null)
            titleTextView.setTextColor(activeTint);
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null)
            currentTimeTextView.setTextColor(activeTint);
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null)
            prevImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null)
            nextImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null)
            shuffleImage.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null)
            repeatImage.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null)
            totalTimeTextView.setTextColor(activeTint);
    }

    /**
     * Checks in turn that external storage is mounted, that a playlist exists and pos selects an
     * item, and that the item is not live. For the ringtone type it also needs phone service. Each
     * failed check shows its own long toast. On success SetRingtoneService receives the item, the
     * playlist folder and the type.
     */
    private void setRingtone(int pos, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;
                if (item != null) {
                    if (item.source.isLive())
                        Toast.makeText(Audio324551.this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    else if (ringtoneType != RingtoneManager.TYPE_RINGTONE || hasPhoneService()) {
                        Intent i = new Intent(Audio324551.this, SetRingtoneService.class);
                        i.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_ITEM", item);
                        i.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        i.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(i);
                    } else {
                        Toast.makeText(Audio324551.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audio324551.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio324551.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio324551.this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The current time label is looked up once and cached; the blink timer and stopBlinking use
     * the same cached view.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    /**
     * Plays listIndex by moving the local list's current index there, handing the list to the
     * service and sending a play intent that carries the index. The item is read from the adapter,
     * so nothing happens without an adapter, without an item at that row or without a service
     * reference.
     */
    private void playTrack(int listIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(listIndex);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(listIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", listIndex);
            startService(i);
            // Clearing the cached title view makes the next updateControls rewrite the title for
            // the new track.
            trackTitleView = null;
            // If the service is not bound yet, the same intent is used to bind it, and the
            // connection callback then refreshes the controls.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
            } else updateControls();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other type throws
     * IllegalArgumentException.
     */
    private String getTypeName(int ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Records status in statusText before touching the view, so the value is kept even when the
     * title view cannot be found.
     */
    private void setTrackTitle(String status) {
        statusText = status;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(status);
    }

    /**
     * Rebuilds the list from its sources. An expander without resource arrays builds a base
     * playlist, which is stored in the manager as the loaded one. The intent names the four
     * resource arrays and asks for saving after expanding. The refresh animation runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.evnelia.moba.ml.yuassana.Audio324551.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio324551_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio324551/playlist_771580_688754_324551";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio324551_PlaylistManager.setLoadedPlaylist(expander.build());
        i.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID", R.array.Audio324551_track_files);
        i.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio324551_track_titles);
        i.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio324551_track_descriptions);
        i.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio324551_track_types);
        i.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", "Audio324551_playlist.json");
        i.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        startRefreshAnimation();
    }

    /**
     * Shows the current list, creating the adapter once and swapping its list afterwards, then
     * scrolls to the row saved by savePlaylistState. With a service present, a pending autoplay
     * starts only when the service is stopped, or paused on a list that is not this one. The
     * pending flags are cleared either way.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio324551));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    Playlist playlistFromService = audioService.getPlaylist();
                    boolean isDifferent = !playlist.isSameAs(playlistFromService);
                    if (audioService.isStopped() || (audioService.isPaused() && isDifferent))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsAutoPlay = false;
                } else if (needsAutoPlay) {
                    Playlist playlistFromService = audioService.getPlaylist();
                    boolean isDifferent = !playlist.isSameAs(playlistFromService);
                    if (audioService.isStopped() || (audioService.isPaused() && isDifferent))
                        playTrack(0);
                    needsAutoPlay = false;
                }
            }
        }
    }

    /**
     * Mode preferences live in a file named after AudioActivity. This is separate from
     * getPreferences, which keeps this activity's list position and playback snapshot.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.evnelia.moba.ml.yuassana.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF; valueOf throws IllegalArgumentException for an unknown
     * stored name. The list, service and OFF fallbacks apply only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences appPrefs = getAppPrefs();
        if (appPrefs != null) {
            String modeName = appPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (repeatMode == null) {
            if (playlist != null) repeatMode = playlist.repeatMode;
            else if (audioService != null) repeatMode = audioService.getRepeatMode();
            else repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same pattern for PLAYLIST_MODE, with SEQUENTIAL as the default. The list and the service are
     * consulted only when there is no preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences appPrefs = getAppPrefs();
        if (appPrefs != null) {
            String modeName = appPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) shuffleMode = playlist.shuffleMode;
            else if (audioService != null) shuffleMode = audioService.getShuffleMode();
            else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, together with the
     * list's playback state and current index. refreshAdapter later scrolls back to that row.
     * Nothing is written before the layout manager exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * False without a service or a local list; otherwise whether the service's list isSameAs the
     * local one. Controls, receivers and transport buttons gate their updates on this.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isMatch = false;
        if (audioService != null) {
            isMatch = playlist != null && playlist.isSameAs(audioService.getPlaylist());
        }
        return isMatch;
    }

    /**
     * Before Android 6.0 there is no runtime grant for modifying system settings, so this returns
     * true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE reports
     * none.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise it sets
     * startProgressWhenReady so that onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        boolean startWhenReady = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startWhenReady = false;
        }
        startProgressWhenReady = startWhenReady;
    }

    /**
     * Collapses the action view and drops any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar on every call and syncs the controls with the service. When the
     * service plays this list, the seek bar is enabled, range and position come from the current
     * track, and polling starts if playing. The title is rewritten only when the view was reset,
     * no status exists or the status reads no_track. Otherwise every control resets to 0:00 with
     * the no_track title and the rows are redrawn.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int total = audioService.getDuration();
                    setTotalTime(total != -1 ? TimeFormatter.format(total) : "0:00");
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is set on each call, and only user drags act on it. The service
                // seeks only while it still plays this list, but the current time label follows
                // the thumb whenever a service exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist())
                                    audioService.seekTo(progress);
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public final void onStopTrackingTouch(SeekBar seekBar) {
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
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Stores the current list in the manager's static slot, then asks the manager to save to the
     * playlist JSON file; the intent itself carries only the file name.
     */
    private void savePlaylistFile() {
        Intent i = new Intent("com.evnelia.moba.ml.yuassana.Audio324551.PlaylistManager.action.SAVE", null, this, Audio324551_PlaylistManager.class);
        i.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", "Audio324551_playlist.json");
        Audio324551_PlaylistManager.setLoadedPlaylist(playlist);
        startService(i);
    }

    /**
     * Stops the blink timer and forces the time label visible, since the timer may have left it
     * hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions are ignored; any other position plays at once.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;
        playTrack(position);
        getAnalyticsCategory();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id names the action and the item id carries the row, and onContextItemSelected
     * reads both back. The info entry, group 6, is added only for a non-null item, and the
     * ringtone entry also needs phone service.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position))
            return;
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled && hasPhoneService())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationMenuEnabled)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmMenuEnabled)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareMenuEnabled)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    /**
     * The analytics helpers return fixed values: the activity title string and the type Audio.
     */
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio324551_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from the activity_000_classes array resource.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 returns from the write-settings screen. If the grant is now held and a request is
     * pending, the flow continues with the storage permission step; if the grant is still missing,
     * the pending request is dropped.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play hands the local list to the service and starts it at the
     * list's current index, or at 0 without a list.
     */
    public void onClick(View view) {
        if (view == null)
            return;
        switch (view.getId()) {
            case R.id.pause:
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    // The play intent passes PLAYER_TYPE 0, the same value onStart uses when
                    // binding.
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null)
                        trackIndex = playlist.getCurrentIndex();
                    i.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", trackIndex);
                    i.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
                    startService(i);
                    getAnalyticsCategory();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.prev:
                // When the service plays this list, prev and next go to it as rewind and skip
                // intents. Otherwise they only move the local list's index and redraw the rows, or
                // show an error toast when there is no list.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(Audio324551.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(Audio324551.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            // Toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffle = getShuffleMode();
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffle = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffle, getString(R.string.audio_shuffle_is_on));
                } else {
                    shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffle, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeat = getRepeatMode();
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each step.
                switch (repeat) {
                    case OFF:
                        repeat = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeat, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeat = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeat, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeat = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeat, getString(R.string.repeat_is_off));
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * The item id is the row and the group id is the action, as set in onCreateItemContextMenu; -1
     * marks entries this activity did not add. A known group that breaks out reaches the final
     * return true, and unknown groups go to the superclass.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1)
            return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings())
                        requestStoragePermissionAndSet(1, trackIndex);
                    else requestWriteSettingsPermission(1, trackIndex);
                    return true;
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings())
                        requestStoragePermissionAndSet(2, trackIndex);
                    else requestWriteSettingsPermission(2, trackIndex);
                    return true;
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings())
                        requestStoragePermissionAndSet(3, trackIndex);
                    else requestWriteSettingsPermission(3, trackIndex);
                    return true;
                }
                break;
            case 4:
                // Shares the row's now-playing text as plain text, falling back to the app name
                // when that text is empty. With no playlist or no item, an error toast is shown
                // instead.
                if (shareMenuEnabled) {
                    Intent i = null;
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(trackIndex);
                        if (playlistItem != null) {
                            String msg = buildNowPlayingText(playlistItem);
                            if (msg.length() == 0)
                                msg = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(Audio324551.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio324551.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (i != null) {
                        startActivity(i);
                        return true;
                    }
                }
                break;
            // Records the item and shows dialog 3; onPrepareDialog then starts the fetch from
            // pendingItem.
            case 6:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null) {
                        boolean isLiveStream = playlistItem.source.isLive();
                        pendingItem = playlistItem;
                        showDialog(3);
                    }
                }
                break;
            // Downloads a non-live downloadable item and plays it afterwards. The play request is
            // wrapped in a PendingIntent with a fresh IdGenerator request code, so it is not
            // merged with an earlier one for another row. A second PendingIntent wraps the
            // manager's load intent and travels inside the play intent. The cache service is
            // called directly when bound, or reached through a DOWNLOAD intent with AUTOPLAY set.
            case 11:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null) {
                        boolean isLiveStream = playlistItem.source.isLive();
                        if (playlistItem.isDownloadable() && !isLiveStream) {
                            int actionId = IdGenerator.next();
                            Playlist currentList = playlist;
                            String title = playlistItem.title;
                            Intent playIntent = new Intent("com.evnelia.moba.ml.yuassana.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
                            if (currentList != null)
                                playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_ID", currentList.id);
                            playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_MANAGER_PREFIX", Audio324551_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TITLE", title);
                            Intent loadIntent = Audio324551_PlaylistManager.createLoadIntent(this, "Audio324551_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            PendingIntent pendingIntent = PendingIntent.getService(this, actionId, playIntent, 0);
                            if (pendingIntent != null) {
                                if (audioCacheService != null)
                                    audioCacheService.download(playlistItem.uri, false, true, pendingIntent);
                                else {
                                    Intent cacheIntent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", playlistItem.uri);
                                    cacheIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }
                                getAnalyticsCategory();
                                getActivityTitleForAnalytics();
                                return true;
                            } else {
                                Toast.makeText(Audio324551.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                }
                break;
            // Download only: a direct call when the cache service is bound, otherwise a DOWNLOAD
            // intent with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null) {
                        boolean isLiveStream = playlistItem.source.isLive();
                        if (playlistItem.isDownloadable() && !isLiveStream) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(playlistItem.uri);
                                return true;
                            }
                            Intent i = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", playlistItem.uri);
                            i.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", false);
                            startService(i);
                            return true;
                        }
                    }
                }
                break;
            // Cancelling acts only when the cache service is bound; otherwise the case breaks to
            // the final return true.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null) {
                        audioCacheService.cancelDownload(playlistItem.uri);
                        return true;
                    }
                }
                break;
            // Both groups play the row.
            case 14:
            case 15:
                playTrack(trackIndex);
                getAnalyticsCategory();
                getActivityTitleForAnalytics();
                return true;
            // Pauses only when the row is the current track of the list the service is playing;
            // otherwise the case breaks out.
            case 16:
                if (audioService != null) {
                    boolean pause = false;
                    if (playlist != null && playlist.isSameAs(audioService.getPlaylist()))
                        pause = playlist.isCurrentIndex(trackIndex);
                    if (pause) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        return true;
                    }
                }
                break;
            // Stop uses the same current-track check as pause.
            case 17:
                if (audioService != null) {
                    boolean stop = false;
                    if (playlist != null && playlist.isSameAs(audioService.getPlaylist()))
                        stop = playlist.isCurrentIndex(trackIndex);
                    if (stop) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        return true;
                    }
                }
                break;
            // Restarts a track. For the service's current row it seeks to 0 and resets the cached
            // progress; for any other row only the cached progress is reset, which needs the cache
            // service. Rows are redrawn when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean rewind = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    boolean changed = rewind;
                    if (changed) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the cached file for the row, directly when the cache service is bound or
            // through a DELETE intent when it is not.
            case 19:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(playlistItem.uri);
                            return true;
                        }
                        Intent i = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        i.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", playlistItem.uri);
                        startService(i);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the UI, restores saved state, then obtains a playlist. When the manager is not busy,
     * an expandable list is loaded from the saved file, and any other list is built straight from
     * the resource arrays. While the manager is loading, the list arrives by broadcast, so only
     * the refresh flags and the animation are set.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio324551_activity_title);
        // Inflates the music controls into the stub; if inflation returns null, the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton image = (ImageButton) findViewById(R.id.prev);
        if (image != null)
            image.setOnClickListener(this);
        image = (ImageButton) findViewById(R.id.next);
        if (image != null)
            image.setOnClickListener(this);
        image = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (image != null)
            image.setOnClickListener(this);
        image = (ImageButton) findViewById(R.id.indicator_repeat);
        if (image != null)
            image.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that item changes do not resize the list view
        // itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Only the default -1 is replaced, so a value already set is kept.
        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        boolean wasGettingTrackInfo = false;
        // Restores the info dialog state. A saved pendingItem means a fetch was running when the
        // state was saved.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            wasGettingTrackInfo = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // AutoPlayTrack is honoured only on a fresh launch, so recreation does not replay the
        // track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        needsAutoPlay = false;
        if (!(Audio324551_PlaylistManager.isLoading(this))) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio324551_track_types, R.array.Audio324551_track_files);
            // needRefreshAction keeps the refresh action in the menu. The one-day limit below is
            // 24 × 60 × 60 × 1000 = 86,400,000 ms.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Saved playlist may be up to a day old unless track info was being shown
                loadPlaylist(showingTrackInfo || wasGettingTrackInfo ? 0 : 24 * 60 * 60 * 1000);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays with
                // the stored modes and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio324551/playlist_771580_688754_324551";
                expander = expander.withResources(this, R.array.Audio324551_track_files, R.array.Audio324551_track_titles, R.array.Audio324551_track_descriptions, R.array.Audio324551_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // A recreated activity keeps its restored flags; a fresh one recomputes them from the
            // resources.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio324551_track_types, R.array.Audio324551_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio324551_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Loads an ad into the content ad layout; onDelayedAdLoad repeats this.
        AdHelper.loadAd(Audio324551.this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // Applies theme-based tints now; onToolbarSwatchReady later reapplies them with the
        // palette title color.
        applyThemeColors(-1);
    }

    /**
     * Dialog 3 is an indeterminate progress dialog. When a task exists, cancelling it stops
     * infoTask, clears pendingItem and removes the dialog so it is rebuilt next time. Dialog 2
     * inflates trackInfoView and sets showingTrackInfo false on OK or cancel; its contents are set
     * in onPrepareDialog.
     */
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 3: {
                ProgressDialog dialog = new ProgressDialog(Audio324551.this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int id) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * The share item is forced into the toolbar with the share icon. With needRefreshAction the
     * refresh item is kept, and an animation requested before the menu existed is started.
     * Otherwise the item is removed and refreshItem is nulled, so the animation helpers skip it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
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
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(Audio324551.this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info task and drops the pending item and the service reference; unbinding
     * is done in onStop.
     */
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
     * Items handled here return true, and other items go to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(Audio324551.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                // Share prefers the service's current track: the now-playing text is wrapped in
                // listening_to unless it reads no_track, and a remote item's uri is appended.
                // Otherwise the text comes from the local list's current item, and the app name is
                // the last fallback.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, nowPlayingText);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0)
                            text += " ";
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(currentItem);
                }
                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
            // Refresh saves the scroll position first, so refreshAdapter can restore it once the
            // expanded list arrives.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getAnalyticsCategory();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;
            else return false;
        }
        return true;
    }

    /**
     * Saves the list position and playback snapshot each time the activity leaves the foreground.
     */
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingConfig = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields each time it is shown, while dialog 3 starts
     * the fetch for pendingItem.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                // A null or empty title shows track_has_no_title.
                if (textView != null)
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section shows its heading, divider and text only for a non-empty value and
                // hides all three otherwise. Album, year, status and description repeat this
                // pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so that it runs after the new description text has
                        // been laid out.
                        if (scrollView != null)
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            AudioItem item = pendingItem;
            if (item != null) {
                // For a live item whose uri differs from lastBadHtml, a MetadataTask fetches the
                // metadata. When the uri equals lastBadHtml, the download is skipped and the item
                // is shown with empty metadata.
                if (item.source.isLive()) {
                    if (hasNewHtml(item.uri)) {
                        pendingItem = item;
                        Audio324551MetadataDownloadCallback receiver = new Audio324551MetadataDownloadCallback(this, item);
                        MetadataTask task = new MetadataTask(receiver);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                pendingItem = item;
                Audio324551TrackInfoLoadedCallback receiver = new Audio324551TrackInfoLoadedCallback(this, item);
                // Assets are opened with openFd, with the playlist folder prefixed: folder music
                // and uri a.mp3 give music/a.mp3. A failure to open clears the task and the
                // pending item and posts the fallback runnable.
                if (item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(receiver);
                    infoTask = task;
                    try {
                        String path = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder))
                            path = folder + "/" + path;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio324551ShowTrackInfoRunnable(this, item));
                        }
                    }
                    return;
                }
                // Any other item is read by FileInfoTask from its uri.
                FileInfoTask task = new FileInfoTask(receiver);
                infoTask = task;
                task.execute(new String[]{item.uri});
            } else if (handler != null) {
                handler.post(new Audio324551UnableToGetTrackInfoRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes; OFF keeps the
     * default repeat_mode_off.
     */
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu modeMenu = modeItem.getSubMenu();
            if (modeMenu != null) {
                int modeItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = modeMenu.findItem(modeItemId);
                if (item != null)
                    item.setChecked(true);
            }
        }
        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu modeMenu = modeItem.getSubMenu();
            if (modeMenu != null) {
                int modeItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        break;
                    case ONE_TRACK:
                        modeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = modeMenu.findItem(modeItemId);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 finish the saved ringtone request when the first result is granted; a denial or
     * an empty result does nothing more. The pending request is cleared for every code, including
     * codes passed to the superclass.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Acts only for expandable lists. An EXPANDED status expands again, and a SAVED status reloads
     * the file with a one-day age limit; any other status changes nothing.
     */
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio324551_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is retaining state; onPause resets the flag.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * pendingItem is stored only when non-null, so a restore reads null otherwise. The scroll
     * offset is read from the live view only while dialog 2 shows info; otherwise the key is left
     * out and onCreate restores 0.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = (View) trackInfoView.findViewById(R.id.scrollview);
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService with a START action unless it is already bound or binding. It then
     * registers the service, ringtone and playlist manager receivers with the local broadcast
     * manager, each only if not yet registered, and refreshes the controls last. onStop
     * unregisters and nulls the receivers, so the next start registers them again.
     */
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent = new Intent("com.evnelia.moba.ml.yuassana.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED");
            filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED");
            filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED");
            filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evnelia.moba.ml.yuassana.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evnelia.moba.ml.yuassana.Audio324551.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evnelia.moba.ml.yuassana.Audio324551.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evnelia.moba.ml.yuassana.Audio324551.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evnelia.moba.ml.yuassana.Audio324551.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evnelia.moba.ml.yuassana.Audio324551.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        updateControls();
    }

    /**
     * Saves an expandable list unless the manager is already saving, cancels cache work and
     * unbinds when bound or binding. It then unregisters the receivers and resets cached views,
     * the blink and the refresh animation; onStart redoes the binding and registration.
     */
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            boolean saving = Audio324551_PlaylistManager.isSaving(this);
            if (!saving) savePlaylistFile();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        stopBlinking();
        // Cleared so that setTrackTitle and updateControls look the views up again after a
        // restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A swatch of -1 means none, so the controls' background stays as it was. The title color is
     * applied as the palette color, and -1 there falls back to the theme.
     */
    protected void onToolbarSwatchReady(int swatch, int titleColor) {
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
            if (view != null)
                view.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(titleColor);
    }

    protected void onUserLeaveHint() {
    }

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles cache records with files on disk and with playback. activity must be set before
     * execute, because doInBackground reads its fields off the main thread. A cached item whose
     * file cannot be confirmed loses its cached flag. A DOWNLOADED item becomes cached when its
     * file exists and NONE otherwise. The result reports whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio324551 activity;

        protected final void onCancelled() {
        }

        protected final Object doInBackground(Object[] args) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // When isCacheAllowed returns false, available stays false. Cached items are then
                // unflagged and DOWNLOADED items reset to NONE.
                boolean online = NetworkUtils.isCacheAllowed();
                boolean allowDownload = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is used as the
                    // current item for the comparisons below.
                    AudioItem currentItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int items = activity.playlist.size();
                    for (int i = 0; i < items && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            boolean available = false;
                            if (activity.audioCacheService.isItemReady(fileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
                                if (cacheItem.cached) {
                                    if (online && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                        available = new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (!available) {
                                        activity.audioCacheService.setItemFlag(fileName, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (online && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                        available = new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (available) {
                                        activity.audioCacheService.setItemFlag(fileName, true);
                                    } else {
                                        activity.audioCacheService.setItemState(fileName, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads start only when downloading is allowed and the
                                // item is downloadable and not live. A PLAYING or STREAMING record
                                // on a row that is not the current one of the played list becomes
                                // STOPPED.
                                if (allowDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        boolean isLiveStream = item.source.isLive();
                                        if (!isLiveStream) {
                                            activity.audioCacheService.downloadFile(item.uri);
                                        }
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isPlayingThisPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setItemState(fileName, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The row the service is on takes STREAMING, PLAYING or PAUSED from
                            // the service; a stopped service leaves the record as it is.
                            if (isPlayingThisPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(fileName, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(fileName, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(fileName, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, and playback states are left
                    // untouched.
                    int items = activity.playlist.size();
                    for (int i = 0; i < items && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            if (activity.audioCacheService.isItemReady(fileName)) {
                                boolean available = false;
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
                                if (cacheItem.cached) {
                                    if (online && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                        available = new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (!available) {
                                        activity.audioCacheService.setItemFlag(fileName, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (online && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                        available = new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (available) {
                                        activity.audioCacheService.setItemFlag(fileName, true);
                                    } else {
                                        activity.audioCacheService.setItemState(fileName, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        /**
         * Redraws the rows only when the task was not cancelled and some record changed.
         */
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.evnelia.moba.ml.yuassana.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlist manager results. A loaded or expanded list replaces the local one, takes
     * the stored modes, is merged with the service's list and is shown. The service is switched to
     * it only when it was on the old list or had none. A NOT_LOADED result starts an expansion
     * instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evnelia.moba.ml.yuassana.Audio324551.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old local list.
                boolean isPlayingThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist listFromManager = Audio324551_PlaylistManager.getLoadedPlaylist();
                if (listFromManager != null) {
                    playlist = listFromManager;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeWithServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Loaded lists are written back to the file. The expanded path leaves this
                    // out, since expandPlaylist already asked for saving after expanding.
                    savePlaylistFile();
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            } else if ("com.evnelia.moba.ml.yuassana.Audio324551.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.evnelia.moba.ml.yuassana.Audio324551.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist listFromManager = Audio324551_PlaylistManager.getLoadedPlaylist();
                if (listFromManager != null) {
                    playlist = listFromManager;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeWithServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.evnelia.moba.ml.yuassana.Audio324551.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.evnelia.moba.ml.yuassana.Audio324551.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name outside
                    // PlaylistStatus; of the error statuses, only ERROR_EXPANDING stops the
                    // animation.
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors service broadcasts in the controls and ignores all of them while the service plays
     * another list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;
            if ("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.STATE");
                intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title, the pause button and zeroed progress. Paused
                // starts the blink. Playing refreshes every control. Stopped zeroes progress and
                // blanks the title unless it already reads no_track. The rows are redrawn after
                // any state change.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 and drives both the seek bar and the time
                    // label.
                    int pos = intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            } else if ("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped, a title that does not
                // read no_track is blanked instead of showing the new text.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.evnelia.moba.ml.yuassana.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title
                // unchanged.
                String error = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.ERROR_MESSAGE");
                if (error != null) setTrackTitle(error);
            }
        }
    }
}
