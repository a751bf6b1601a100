/*
 * Runs an Android screen that lists one playlist's audio tracks and drives a bound AudioService
 * through play, pause, stop, skip, shuffle and repeat controls. The playlist is either built
 * directly from array resources or loaded or expanded in the background by
 * Audio320820_PlaylistManager. That manager reports back through local broadcasts, and each new
 * playlist is handed to the service with syncServicePlaylist. The service reports its state
 * through local broadcasts to AudioServiceReceiver, which drives the seek bar, time labels, title
 * and the play/pause buttons, while progressUpdater polls the position each second during
 * playback. A per-track context menu sets ringtones through a chain of permission checks, shares
 * tracks, shows a track-info dialog filled by background tasks, and manages cached downloads.
 * Service binding and receivers are set up in onStart and torn down in onStop.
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
import android.support.v4.view.MenuItemCompat;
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

public class Audio320820 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Accent colour passed to AppInfo.getAppName when building fallback share text; -1 means not
     * yet resolved, and onCreate fills it from AppInfo.getAccentColor.
     */
    int listeningColorId = -1;

    /**
     * Background colour of the music controls bar, set by onToolbarSwatchReady only when the
     * swatch supplies a colour other than -1.
     */
    private int toolbarColor;
    /**
     * Text last written to the title view by setTrackTitle. Several paths compare it to the
     * no_track string to decide whether the title may be overwritten or blanked. It is saved
     * across recreation under "StatusText".
     */
    private String statusText;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; nearly every control
     * path checks it for null before talking to the service.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * The activity's own playlist. After onServiceConnected finds that the service holds an
     * isSameAs list, this field points at the service's instance, so both share one index and one
     * playback state.
     */
    private Playlist playlist;
    /**
     * Cache-service binding state, filled in by cacheConnectionListener; onServiceDisconnected
     * clears cacheBound and cacheConnection.
     */
    private CacheSession cacheConnection;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;


    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private PlaylistCacheTask cacheTask;

    private TextView trackTitleView;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Track-info dialog state. These fields feed onPrepareDialog for dialog 2 and are written to
     * and read from the instance state, so the dialog can be rebuilt after rotation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;


    private View trackInfoView;
    /**
     * Item whose info is being fetched for progress dialog 3. When it is non-null in the restored
     * state, onCreate treats the launch as a re-entry and loads the saved playlist with a max age
     * of zero.
     */
    AudioItem pendingTrackItem;
    /**
     * Compared against a live item's uri by isDifferentStatus; when the two are equal, no metadata
     * request is made. It is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Running metadata or file-info task for the dialog. The progress dialog's cancel listener and
     * onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;

    private static boolean retainDefaults = true;
    private boolean playlistExpandable;
    private boolean retainingInstance;

    /**
     * Refresh action view, found in onCreateOptionsMenu only when needRefreshAction is set; null
     * otherwise, and the animation helpers then do nothing visible.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when an expand started before the menu existed, so onCreateOptionsMenu can start the
     * animation once refreshMenuItem is available.
     */
    private boolean refreshAnimating;
    private boolean needRefreshAction;
    /**
     * Gates for the context-menu entries; onCreateItemContextMenu and onContextItemSelected both
     * check them.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;

    private PlayerType streamType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a new status message replaces the one on screen
     * rather than queueing behind it.
     */
    private Toast statusToast = null;

    /**
     * Icon tints used by the control bar. Both are overwritten by applyThemeColors;
     * activeIconColor marks the shuffle and repeat indicators.
     */
    private int defaultIconColor = 0xDFFFFFFF;
    private int activeIconColor = 0xDFFFFFFF;

    /**
     * serviceBinding is set before bindService and serviceBound once it connects; onStart checks
     * both so it never issues a second bind while one is pending, and onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Visibility that the next blink tick applies to the current-time label; each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the main thread even when a background
     * task triggers them.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * Requested auto-play. autoPlayTrack comes from the launch intent's "AutoPlayTrack" extra, -1
     * when absent. It is consumed by whichever of refreshList and onServiceConnected first sees
     * both a playlist and the service.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();


    /**
     * Builds the share text "title (album, artist, year)", followed by the uri for remote items,
     * and wraps it in the listening_to string. Missing parts drop out together with their comma.
     * For example, title "Song", empty album, artist "Band" and year "1999" give "Song (Band,
     * 1999)". With no title, only the uri is used. A null item still yields listening_to with an
     * empty argument.
     */
    private String describeTrack(AudioItem item) {
        String currentTrack = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                currentTrack = title;
                String currentAlbum = item.album;
                String currentArtist = item.artist;
                String currentYear = item.year;
                boolean haveAlbum = currentAlbum != null && currentAlbum.length() > 0;
                boolean haveArtist = currentArtist != null && currentArtist.length() > 0;
                boolean haveYear = currentYear != null && currentYear.length() > 0;

                // The parenthesised part is added only if at least one of album, artist or year is
                // non-empty, and its first present field carries no leading comma.
                if (haveAlbum || haveArtist || haveYear) {
                    currentTrack += " (";
                    if (haveAlbum) {
                        currentTrack += currentAlbum;
                        if (haveArtist) {
                            currentTrack += ", " + currentArtist;
                        }
                        if (haveYear) {
                            currentTrack += ", " + currentYear;
                        }
                    } else if (haveArtist) {
                        currentTrack += currentArtist;
                        if (haveYear) {
                            currentTrack += ", " + currentYear;
                        }
                    } else if (haveYear) {
                        currentTrack += currentYear;
                    }
                    currentTrack += ")";
                }

                // Remote tracks also get their uri appended, separated by a space, so the
                // recipient receives something playable.
                if (item.isRemote()) {
                    if (currentTrack.length() > 0) {
                        currentTrack += " ";
                    }
                    currentTrack += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    currentTrack = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, currentTrack);
    }

    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;


    /**
     * Records the request and track in the pending fields first, because the dialog callbacks and
     * onRequestPermissionsResult run later and read them from there. If storage access is already
     * granted, it dispatches at once: request code 1 means ringtone, 2 notification, 3 alarm.
     */
    private void checkStoragePermission(final int requestCode, final int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Shows an explanation first when the platform asks for one; otherwise the system
            // prompt appears directly and its result arrives in onRequestPermissionsResult under
            // the same request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio320820.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The values -2 and -1 are the platform's negative and positive
                                // button codes. Only the positive button goes on to request the
                                // permission; any other outcome clears the pending request.
                                switch (whichButton) {
                                    case -2:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                        break;

                                    case -1:
                                        ActivityCompat.requestPermissions(Audio320820.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
                                        break;

                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Audio320820.this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsRingtoneType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtoneType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneType(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // On the immediate path the pending state is cleared here, since no callback will
            // consume it.
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }


    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as
     * its max-age extra (onCreate passes 24 hours or 0). The outcome arrives as a PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent msgIntent = new Intent("com.evnelia.moba.ml.yuassana.Audio320820.PlaylistManager.action.LOAD",
                null, Audio320820.this, Audio320820_PlaylistManager.class);
        msgIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", "Audio320820_playlist.json");
        msgIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(msgIntent);
    }


    /**
     * Completion path for track-info fetches. It clears the task and pending item at once, then
     * posts the UI work to the handler so it runs on the main thread. That work closes progress
     * dialog 3, fills the dialog fields and shows dialog 2, which onPrepareDialog then populates.
     */
    private void onTrackInfoLoaded(final AudioItem item, final TrackMetadata info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(
                new Runnable() {
                    public void run() {
                        removeDialog(3);

                        String shoutcast = "";
                        // Stream statistics are built only for real metadata. The
                        // TrackMetadata.empty() instance is compared by identity and means there
                        // is nothing to show.
                        if (info != null && info != TrackMetadata.empty()) {
                            String crlf = System.getProperty("line.separator");
                            // A non-empty stream title is added under the item title after a blank
                            // line; for example, "Radio" and "Song" become "Radio", an empty line,
                            // then "Song".
                            trackInfoTitle = info.getStreamTitle().length() > 0
                                    ? item.title + crlf + crlf + info.getStreamTitle() : item.title;
                            shoutcast += (info.online != 0
                                    ? getString(R.string.metadata_status_online)
                                    : getString(R.string.metadata_status_offline))
                                    + crlf + getString(R.string.metadata_current_listeners,
                                            info.currentListeners, info.uniqueListeners)
                                    + crlf + getString(R.string.metadata_peak_listeners,
                                            info.peakListeners)
                                    + crlf + getString(R.string.metadata_max_listeners,
                                            info.maxListeners)
                                    + crlf + getString(R.string.metadata_bitrate, info.bitrate);
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Artist, album and year are blanked so that onPrepareDialog hides those
                        // sections; only title, stream stats and description can appear on this
                        // path.
                        trackInfoShoutcast = shoutcast;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);

                        isDifferentStatus(item.uri);
                    }
                }
            );
        }
    }


    /**
     * Static entry points that let code holding an activity reference reach these private members.
     * Each one returns the value it has just stored.
     */
    static void onTrackInfoLoaded(Audio320820 audio, AudioItem item, TrackMetadata info) {
        audio.onTrackInfoLoaded(item, info);
    }

    static int resetTrackInfoScrollY(Audio320820 activity) {
        activity.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackItem(Audio320820 activity) {
        activity.pendingTrackItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Audio320820 activity) {
        activity.trackInfoTask = null;
        return null;
    }

    // Hands the new playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a bound service or a new list. If the service has no playlist yet,
        // the new list is handed over as it is.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // If the service's list matches the activity's current playlist, the index repair
                // below is skipped and the new list goes to the service with its own index.
                Playlist.checkState();
                if (!serviceList.matches(playlist)) {
                    // A service list that belongs to a different playlist is left in place, so
                    // loading this screen's playlist never replaces what another screen is
                    // playing.
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentIndex = serviceList.getCurrentIndex();
                    // The service's own index is trusted only if the new list's item at that index
                    // is still the service's current item. Otherwise the index is rediscovered in
                    // the new list.
                    if (currentIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Search order: first the same item, then an item with the same uri.
                            // For example, if the service is at index 3 but the reloaded list
                            // moved that track to 5, indexOf finds 5. If both searches return -1,
                            // the new list keeps its own current index.
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's playback state is copied so the new list does not report a
                // different state from what the service is doing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }


    /**
     * True only for a non-null uri that differs from lastBadHtml. While lastBadHtml is null, any
     * non-null uri passes.
     */
    private boolean isDifferentStatus(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }


    /**
     * OK and Cancel share one listener that tells them apart by the button code; dismissing with
     * Back goes to cancelListener instead.
     */
    private void showPermissionDialog(String info, DialogInterface.OnClickListener dialogListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(Audio320820.this).setMessage(info);
        builder.setPositiveButton(android.R.string.ok, dialogListener).setNegativeButton(android.R.string.cancel, dialogListener);
        builder.setOnCancelListener(cancelListener);

        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * SEQUENTIAL draws the shuffle icon in activeIconColor; SHUFFLE tints the current drawable
     * with defaultIconColor. Any other mode falls to the default branch, which resets the icon and
     * returns before the shared tint at the end.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int newColor;
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    newColor = activeIconColor;
                    break;
                case SHUFFLE:
                    newColor = defaultIconColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Updates the mode on both the local and the service playlist, updates the indicator, persists
     * the choice and optionally shows a toast. The local list is reshuffled whenever SHUFFLE is
     * chosen.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist serviceList = null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }

        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needShuffle;
                // The service's list is shuffled only when there is no local list or hasSameOrder
                // reports a different order, so the service does not end up with a second,
                // unrelated shuffle when both lists already agree.
                needShuffle = (playlist == null || !serviceList.hasSameOrder(playlist));
                if (needShuffle) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name. getShuffleMode reads this key first, so the preference
                // decides the mode on later launches and playlist loads.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }


    /**
     * OFF uses the plain repeat icon in the active tint; ONE_TRACK switches to the repeat-one icon
     * in the default tint. ALL_TRACKS uses the plain icon, and its tint is then set by the shared
     * SRC_IN filter at the end.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int newColor;
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    newColor = activeIconColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    newColor = defaultIconColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    newColor = defaultIconColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Same pattern as setShuffleMode: service first, then the local list, the indicator, the
     * "REPEAT_MODE" preference and an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }


    private void updateControls(boolean isPlaying) {
        // The pause button is shown only when the service is playing this screen's playlist; if
        // another playlist plays, this screen still shows play.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        // Buttons are looked up lazily because the controls are inflated from a ViewStub in
        // onCreate, and a lookup can come back null.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Only shows the explanation; callers have already seen canWriteSettings return false. The
     * positive button opens the system write-settings screen for this app's package with request
     * code 50, and onActivityResult then continues with checkStoragePermission using the pending
     * fields.
     */
    private void checkWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case -2:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;

                            case -1:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.evnelia.moba.ml.yuassana"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }


    /**
     * Empty or null messages are ignored; otherwise the shared Toast is created once and reused.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }



    /**
     * primaryColor -1 means derive the icon colour from the toolbar theme's text colour. If that
     * theme attribute does not resolve, defaultIconColor keeps its previous value.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(Audio320820.this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(Audio320820.this, themeResId));
                defaultIconColor = primaryColor;
            }
        } else {
            defaultIconColor = primaryColor;
        }

        // The active (indicator) colour is the theme's secondary colour, falling back to
        // defaultIconColor when no toolbar theme resolves.
        activeIconColor = defaultIconColor;
        int themeResId = ThemeUtils.resolveResourceId(Audio320820.this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            activeIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(Audio320820.this, themeResId),
                    defaultIconColor);
        }

        // Playback buttons and time labels use the default colour, while the shuffle and repeat
        // indicators below use the active colour.
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(defaultIconColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(defaultIconColor);
        }

        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(defaultIconColor);
        }
    }



    /**
     * Checks run in this order: external storage mounted, playlist present, index valid, not a
     * live stream, and for ringtones a device with telephony. The first failure shows a toast and
     * stops. On success, SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setAsRingtoneType(int index, int ringtoneType) {
        final int type = ringtoneType;
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem item = null;
                // An out-of-range index, including the -1 left in pendingPermissionTrack after a
                // reset, leaves item null and leads to the could-not-get-item toast.
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        String typeLabel = getTypeLabel(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent msgIntent = new Intent(this, SetRingtoneService.class);
                        msgIntent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_ITEM", item);
                        msgIntent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        msgIntent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(msgIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeLabel = getTypeLabel(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel),
                    Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Maps the three RingtoneManager types to their labels; any other type throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        int labelId = 0;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(labelId);
    }


    /**
     * Views are looked up on first use and cached; onStop clears trackTitleView and seekBar so
     * they are found again after a restart.
     */
    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }


    /**
     * The index is a position in the adapter, which shares the playlist's order. The local list's
     * current index is set even if there is no service. With a service, the whole playlist is
     * handed over with auto-play off, and a play intent with TRACK_INDEX is sent through
     * startService so that playback is not tied to this activity's binding.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent startIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                startIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", index);
                startService(startIntent);

                // Dropping the cached title view makes refreshControls treat the title as stale
                // and rewrite it with the new now-playing text.
                trackTitleView = null;

                // If the service is not yet bound, the same intent is used to bind it, and
                // onServiceConnected refreshes the controls; otherwise they are refreshed now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshControls();
                }
            }
        }
    }


    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }


    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }


    /**
     * Builds an empty target playlist with this screen's key, the persisted modes and the class
     * name as id, and registers it as the manager's current playlist before sending the EXPAND
     * request. The request carries the track resource arrays and asks for the result to be saved.
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status later stops the refresh animation started
     * here.
     */
    private void expandPlaylist() {
        Intent msgIntent = new Intent("com.evnelia.moba.ml.yuassana.Audio320820.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio320820_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio320820/playlist_771580_688754_320820";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Playlist target = expander.build();
        Audio320820_PlaylistManager.setCurrentPlaylist(target);

        msgIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID", R.array.Audio320820_track_files);
        msgIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio320820_track_titles);
        msgIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio320820_track_descriptions);
        msgIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio320820_track_types);
        msgIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", "Audio320820_playlist.json");
        msgIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(msgIntent);
        startRefreshAnimation();
    }


    /**
     * Creates the adapter on first use and afterwards only swaps in the current playlist, so rows
     * are not rebuilt from scratch.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio320820));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the list index
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        // "listIndex" is written by savePlaybackState to the activity-private preferences, a
        // different file from getPrefs, and holds the first fully visible row.
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            // An explicit track wins over autoPlayPending. Playback starts only if the service is
            // stopped, or paused on another playlist, so a track already playing or paused here is
            // not restarted. autoPlayTrack is consumed even when nothing starts.
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(0);
                }
            } else {
                // Nothing was requested, so autoPlayPending is already false and needs no reset.
                // When either the playlist or the service is missing, both flags stay set for
                // onServiceConnected.
                return;
            }
            autoPlayPending = false;
        }
    }


    /**
     * Named preferences file holding the "REPEAT_MODE" and "PLAYLIST_MODE" enum names.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.evnelia.moba.ml.yuassana.AudioActivity", Context.MODE_PRIVATE);
    }


    /**
     * The preference takes priority and defaults to OFF. valueOf throws IllegalArgumentException
     * if the stored string is not a RepeatMode name. The playlist, service and OFF fallbacks are
     * used only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeKey = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeKey);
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
     * Same lookup as getRepeatMode, for "PLAYLIST_MODE" with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeKey = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeKey);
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
     * Saves the list position, using row 0 when no row is fully visible, together with the
     * playlist's playback state and current index. It runs from onPause and before a manual
     * refresh, and does nothing before onCreate has set the layout manager.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }


    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            // The binder is expected to be a ServiceBinder; the reference it holds may come back
            // null, which is why later steps check audioService again.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            serviceBound = true;

            refreshControls();

            if (audioService != null) {
                boolean isCurrent = isPlayingCurrentPlaylist();
                // A paused service on this playlist makes the elapsed time start blinking as soon
                // as the screen reconnects.
                if (isCurrent && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // An empty service gets this screen's playlist without auto-play. If the service
                // already holds the same playlist, this screen adopts the service's instance and
                // points the adapter at it, so the index and state changes the service makes show
                // up in the rows.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(currentPlaylist)) {
                    playlist = currentPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }

                // Pending auto-play is handled here when the service connects after the playlist
                // was ready, which is the mirror case of refreshList.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }


        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };


    private ServiceConnection cacheConnectionListener = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            // Switches the cache service to its shared file and then loads this screen's own cache
            // file; the order of the two calls is kept.
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadCache("Audio320820_cache.dat");
        }


        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheConnection = null;
        }
    };


    /**
     * The seek bar is looked up again on every call. If it is missing, nothing at all is updated.
     * Full controls are enabled only when the service is playing this screen's playlist; otherwise
     * everything resets to 0:00, no_track and a stopped blink.
     */
    private void refreshControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The now-playing text replaces the title only if the title view is not
                    // cached, no status was ever shown, or the status is still no_track, so error
                    // messages and blanked titles survive a refresh.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String currentText = "0:00";
                    int seekPosition = audioService.getPosition();
                    // The service reports -1 when the position or duration is unknown; that case
                    // shows 0:00 and a zero seek bar.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        currentText = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(currentText);

                    String totalText = "0:00";
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        totalText = TimeFormatter.format(totalTime);
                    }
                    setTotalTime(totalText);

                    // Starts the once-per-second progress polling; progressUpdater keeps
                    // rescheduling itself while the service is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener()
                        {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress,
                                                          boolean fromUser) {
                                // Only user drags seek, and only when the service is playing this
                                // playlist; the label still follows the drag in the other case.
                                if (fromUser
                                        && audioService != null) {
                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });

                updateControls(audioService.isPlaying());

                return;
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updateControls(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");

            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            // Redraws the rows so no track stays marked as playing once the service is no longer
            // on this playlist.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * Registers the local playlist as the manager's current playlist, then asks the manager to
     * save it to the JSON file; the PLAYLIST_SAVED broadcast needs no handling here.
     */
    private void savePlaylist() {
        Intent msgIntent = new Intent("com.evnelia.moba.ml.yuassana.Audio320820.PlaylistManager.action.SAVE",
                null, this, Audio320820_PlaylistManager.class);
        msgIntent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", "Audio320820_playlist.json");
        Audio320820_PlaylistManager.setCurrentPlaylist(playlist);
        startService(msgIntent);
    }


    /**
     * Reconciles the cache service's records for every playlist item with the files on disk, in
     * the background. owner must be set before execute, because every step reads the activity's
     * fields through it. The result says whether any record changed, and onPostExecute then
     * redraws the list.
     */
    final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean> {
        Audio320820 owner;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean cachedChanged = false;

            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // task reports no change.
            if (owner.playlist == null || owner.audioCacheService == null) {
                return cachedChanged;
            }

            boolean allowCaching = NetworkUtils.isCacheAllowed();
            boolean allowQueuing = NetworkUtils.isDownloadAllowed();

            if (owner.audioService != null) {
                boolean isCurrentPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                // When the service plays another playlist, matches is tested against an empty
                // item, so no row here counts as current.
                AudioItem currentItem = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                int itemCount = owner.playlist.size();
                for (int index = 0; index < itemCount; index++) {
                    // Cancellation is checked once per item, so onStop's cancel ends the loop at
                    // the next item.
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = owner.playlist.getItem(index);
                    if (item == null) {
                        continue;
                    }

                    String itemKey = item.uri;
                    boolean isCurrentItem = item.matches(currentItem);

                    if (owner.audioCacheService.isItemReady(itemKey)) {
                        CacheItem cacheItem = owner.audioCacheService.getItem(itemKey);
                        // A record flagged as cached loses the flag when its file is missing or
                        // caching is not allowed. A DOWNLOADED record that is not flagged gets the
                        // flag if its file exists and is reset to NONE otherwise. For example, a
                        // DOWNLOADED item whose file was deleted ends up NONE.
                        if (cacheItem.cached) {
                            boolean fileExists = allowCaching
                                    && owner.audioCacheService != null
                                    && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                    && new File(owner.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                            if (!fileExists) {
                                owner.audioCacheService.setItemFlag(itemKey, false);
                                cachedChanged = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean fileExists = allowCaching
                                    && owner.audioCacheService != null
                                    && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                    && new File(owner.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                            if (fileExists) {
                                owner.audioCacheService.setItemFlag(itemKey, true);
                            } else {
                                owner.audioCacheService.setItemState(itemKey, CacheItem.CacheState.NONE);
                            }
                            cachedChanged = true;
                        }

                        CacheItem.CacheState itemState = cacheItem.state;
                        // Queued items are downloaded only when queuing is allowed and the item is
                        // downloadable and not live.
                        if (allowQueuing && itemState == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.source.isLive()) {
                                owner.audioCacheService.downloadFile(item.uri);
                            }
                        } else if ((itemState == CacheItem.CacheState.PLAYING
                                || itemState == CacheItem.CacheState.STREAMING)
                                && (!isCurrentPlaylist || !isCurrentItem)) {
                            owner.audioCacheService.setItemState(itemKey, CacheItem.CacheState.STOPPED);
                            cachedChanged = true;
                        }
                    }

                    // The service's current item gets STREAMING or PLAYING while it plays and
                    // PAUSED while it is paused; any other service state leaves it unchanged.
                    if (isCurrentPlaylist && isCurrentItem) {
                        if (owner.audioService.isPlaying()) {
                            if (owner.audioService.isStreaming()) {
                                owner.audioCacheService.setItemState(itemKey,
                                        CacheItem.CacheState.STREAMING);
                            } else {
                                owner.audioCacheService.setItemState(itemKey,
                                        CacheItem.CacheState.PLAYING);
                            }
                            cachedChanged = true;
                        } else if (owner.audioService.isPaused()) {
                            owner.audioCacheService.setItemState(itemKey, CacheItem.CacheState.PAUSED);
                            cachedChanged = true;
                        }
                    }
                }
            } else {
                // Without a service, only the file reconciliation runs; playback states are left
                // as they are.
                int itemCount = owner.playlist.size();
                for (int index = 0; index < itemCount; index++) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = owner.playlist.getItem(index);
                    if (item == null) {
                        continue;
                    }

                    String itemKey = item.uri;

                    if (!owner.audioCacheService.isItemReady(itemKey)) {
                        continue;
                    }

                    CacheItem cacheItem = owner.audioCacheService.getItem(itemKey);
                    if (cacheItem.cached) {
                        boolean fileExists = allowCaching
                                && owner.audioCacheService != null
                                && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                && new File(owner.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                        if (!fileExists) {
                            owner.audioCacheService.setItemFlag(itemKey, false);
                            cachedChanged = true;
                        }
                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                        boolean fileExists = allowCaching
                                && owner.audioCacheService != null
                                && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                && new File(owner.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                        if (fileExists) {
                            owner.audioCacheService.setItemFlag(itemKey, true);
                        } else {
                            owner.audioCacheService.setItemState(itemKey, CacheItem.CacheState.NONE);
                        }
                        cachedChanged = true;
                    }
                }
            }

            return new Boolean(cachedChanged);
        }

        @Override
        protected void onPostExecute(Boolean cacheChanged) {
            // Redraws only when the task was not cancelled and at least one record changed.
            if (!isCancelled() && cacheChanged && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }


    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are ignored unless the service is playing this screen's playlist, so another
         * screen's playback never changes these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.STATE");
                intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
                // The STATE extra must be present and name a PlaybackState; valueOf throws
                // otherwise.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the pause button, the new title and a zeroed position before
                    // any progress arrives. Playing does a full refreshControls, which also
                    // restarts polling. Paused starts the blink. Stopped zeroes everything and
                    // blanks the title unless it already reads no_track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        refreshControls();
                        updateControls(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updateControls(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updateControls(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Each state change redraws the rows so the playing marker follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            if ("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position defaults to 0 when the extra is missing.
                    int seekPosition = intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                return;
            }

            if ("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped, a title other than
                // no_track is blanked rather than replaced, which matches the Stopped state
                // handling above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
                return;
            }

            if ("com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            if ("com.evnelia.moba.ml.yuassana.broadcast.ERROR".equals(action)) {
                // The error text replaces the title; an intent without the extra changes nothing.
                String errorMessage = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
                return;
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


    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the manager's results for LOAD, EXPAND and SAVE requests.
            String action = intent.getAction();
            boolean isCurrentPlaylist;
            if ("com.evnelia.moba.ml.yuassana.Audio320820.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced. It is true when the service has no
                // playlist or holds one matching the old local list, and only then is the service
                // moved onto the new instance.
                isCurrentPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio320820_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The persisted modes override whatever the loaded or expanded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded playlist is saved back immediately; the expanded branch below does
                    // not do this, because its request already asked the manager to save.
                    savePlaylist();

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshControls();

                    if (audioService != null) {
                        boolean isCurrent = isPlayingCurrentPlaylist();
                        if (isCurrent && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }

                return;
            }
            if ("com.evnelia.moba.ml.yuassana.Audio320820.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the playlist is rebuilt from resources through an
                // expand request.
                expandPlaylist();
                return;
            }
            if ("com.evnelia.moba.ml.yuassana.Audio320820.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                isCurrentPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio320820_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The animation stops even when the manager had no playlist to give.
                stopRefreshAnimation();
                return;
            }
            if ("com.evnelia.moba.ml.yuassana.Audio320820.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
            if ("com.evnelia.moba.ml.yuassana.Audio320820.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus. Only an expansion error needs
                    // action here, to stop the spinner; load and save errors are ignored.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            return;
                    }
                }
                return;
            }
        }
    }


    /**
     * True only when a service is bound, a local playlist exists and the service's playlist
     * isSameAs it. Most control paths use this to decide whether to talk to the service or only to
     * the local list.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isCurrent = audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
        return isCurrent;
    }


    /**
     * Writing system settings needs no grant below API 23 (Marshmallow), so the check is true
     * there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ? (Settings.System.canWrite(this)) : true;
        return canWrite;
    }


    /**
     * Treated as available when the telephony service cannot be obtained; only an explicit
     * PHONE_TYPE_NONE means there is no phone.
     */
    private boolean isPhoneAvailable() {
        boolean available = true;
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            available = telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return available;
    }


    /**
     * If the menu item does not exist yet, refreshAnimating stays true and onCreateOptionsMenu
     * starts the animation later; once it is expanded, the flag is cleared.
     */
    private void startRefreshAnimation() {
        refreshAnimating = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
    }


    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }


    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }


    @Override
    public void onClick(View button) {
        if (button == null) {
            return;
        }

        int id = button.getId();
        // Play hands the local playlist to the service and starts it at the playlist's current
        // index, or 0 without a playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent startIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                startIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                startIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
                startService(startIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
            return;
        }
        if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
            }
            return;
        }
        if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
            return;
        }
        // Previous and next go to the service when it is playing this playlist; otherwise they
        // only move the local cursor and redraw, without starting playback.
        if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getRewindAction(),
                        null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getSkipAction(),
                        null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // The shuffle button toggles between the two modes, reading the current mode from
        // preferences rather than from the playlist.
        if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            return;
        }
        if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
            switch (repeatMode) {
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
            }
            return;
        }
    }


    @Override
    public void onItemClick(int index) {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }


    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        // The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
        // and the item id carries the track index; onContextItemSelected decodes them with
        // getGroupId and getItemId.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, index, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices with telephony, in line with the check
            // in setAsRingtoneType.
            if (ringtoneAllowed && isPhoneAvailable()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio320820_activity_title);
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    @Override
    protected void onToolbarSwatchReady(int windowColor, int iconColor) {
        // A window colour of -1 leaves the control bar's background unchanged; the icon colour is
        // passed on, where -1 means derive it from the theme.
        if (windowColor != -1) {
            toolbarColor = windowColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(iconColor);
    }


    /**
     * Polls the service position once per second and stops rescheduling when playback stops or the
     * seek bar has been dropped in onStop. A -1 position goes to setProgress, which clamps it to
     * the seek bar's range, and the label shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar == null) {
                    return;
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };


    /**
     * Each tick flips the current-time label between visible and invisible, so a paused position
     * flashes. Ticks do nothing before the label has been looked up.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });


    /**
     * Runs only once the label exists; it stops the timer and leaves the label visible, so a blink
     * never ends in the hidden phase.
     */
    private void stopBlinking() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout is set by the base class through the setContentView override, so the views
        // are present by the time the lookups below run.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(Audio320820.this);

        setToolbarTitle(R.string.Audio320820_activity_title);

        // The inflated controls keep their own ids because the inflated id is NO_ID, so the play,
        // pause and other ids below resolve after inflate.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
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

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout must contain the recycler; it is used without a null check here and in
        // several later methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (listeningColorId == -1) {
            listeningColorId = AppInfo.getAccentColor(this);
        }

        // Restores the dialog, status and refresh state saved by onSaveInstanceState. A pending
        // track item means a track-info fetch was interrupted.
        boolean isReentry = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            isReentry = pendingTrackItem != null;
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

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Auto-play is taken from the intent only on a fresh launch, so a rotation does not
        // restart playback.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is already loading or expanding, no new request is sent; its broadcast
        // arrives at the receiver registered in onStart. A fresh launch still works out whether a
        // refresh action is needed, and a running expansion keeps its animation.
        if (!Audio320820_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio320820_track_types, R.array.Audio320820_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86,400,000 ms is 24 hours. It drops to 0 when the track-info dialog was showing
                // or being fetched.
                long maxAgeAllowed = 86400000L;
                if (showingTrackInfo || isReentry) {
                    maxAgeAllowed = 0L;
                }
                loadPlaylist(maxAgeAllowed);
            } else {
                // Non-expandable playlists are built synchronously from the resource arrays, with
                // the persisted modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio320820/playlist_771580_688754_320820";
                expander = expander.withResources(this,
                        R.array.Audio320820_track_files,
                        R.array.Audio320820_track_titles,
                        R.array.Audio320820_track_descriptions,
                        R.array.Audio320820_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio320820_track_types, R.array.Audio320820_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio320820_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(Audio320820.this, layout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes the icon colours come from the toolbar theme until onToolbarSwatchReady
        // supplies a colour.
        applyThemeColors(-1);
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is pinned to the toolbar with its icon; when sharing is disabled, the
        // item is removed from the menu.
        if (shareMenuEnabled) {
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

        // The refresh action exists only for expandable playlists. Any animation requested before
        // the menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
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
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(Audio320820.this, layout);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the persisted modes each time the menu opens, with
        // repeat defaulting to the off entry.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                MenuItem subitem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subitem != null) {
                    subitem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int menuId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subitem = submenu.findItem(menuId);
                if (subitem != null) {
                    subitem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        AlertDialog.Builder builder = null;
        switch(id) {
            // Dialog 2 inflates the info view once and keeps it in trackInfoView, because
            // onPrepareDialog fills that same view on every show. Both OK and cancel clear
            // showingTrackInfo, so it is not shown again after recreation.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);
                builder = builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    showingTrackInfo = false;
                                }
                            })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;


            case 3:
                // Dialog 3 is the indeterminate wait shown while info is fetched; the fetch itself
                // starts in onPrepareDialog.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling aborts the fetch and removes the dialog, so the next
                        // showDialog(3) builds it again and onPrepareDialog starts a new fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;


            default:
                // Let the superclass create and return the default dialog
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }


    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Each section's heading, divider and text are shown only when its field is
                // non-empty and hidden otherwise; the title falls back to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String title = trackInfoTitle;
                        if (title == null || title.length() == 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleView.setText(title);
                    }

                    View lineView;
                    View sectionView;
                    TextView textView;
                    ScrollView scrollView;

                    sectionView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (sectionView != null) {
                            sectionView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sectionView != null) {
                            sectionView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    sectionView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (sectionView != null) {
                            sectionView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sectionView != null) {
                            sectionView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    sectionView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (sectionView != null) {
                            sectionView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sectionView != null) {
                            sectionView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    sectionView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (sectionView != null) {
                            sectionView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sectionView != null) {
                            sectionView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    sectionView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (sectionView != null) {
                            sectionView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a posted runnable, after the
                            // text has been laid out, so the offset can actually be reached.
                            scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                final ScrollView scroll = scrollView;
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (sectionView != null) {
                            sectionView.setVisibility(View.GONE);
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
                // Preparing the progress dialog is what launches the fetch; every path ends by
                // showing info, or the failure runnable, through the handler.
                AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.source.isLive()) {
                        // A live stream is queried only when its uri differs from lastBadHtml;
                        // otherwise the info is shown at once with empty metadata.
                        if (isDifferentStatus(item.uri)) {
                            pendingTrackItem = item;
                            Audio320820MetadataDownloadCallback listener = new Audio320820MetadataDownloadCallback(this, item);
                            trackInfoTask = new MetadataTask(listener);
                            ((MetadataTask) trackInfoTask).execute(new String[]{item.uri});
                        } else {
                            onTrackInfoLoaded(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        Audio320820TrackInfoLoadedCallback listener = new Audio320820TrackInfoLoadedCallback(this, item);
                        if (item.isAsset()) {
                            trackInfoTask = new AssetMetadataTask(listener);
                            try {
                                String fileName = item.uri;
                                // Asset tracks are opened relative to the playlist folder when one
                                // is set; for example, folder "audio" and uri "a.mp3" open
                                // "audio/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                AssetFileDescriptor fileDescriptor = getAssets().openFd(fileName);
                                ((AssetMetadataTask) trackInfoTask).execute(new AssetFileDescriptor[]{fileDescriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Audio320820ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            trackInfoTask = new FileInfoTask(listener);
                            ((FileInfoTask) trackInfoTask).execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Audio320820UnableToGetTrackInfoRunnable(this));
                    }
                }
                break;
        }
    }


    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // Keys written here are the ones onCreate reads; the pending item is written only when it
        // is non-null.
        if (pendingTrackItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the key is not written and onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }


    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        int id = menuItem.getItemId();
        // The repeat entries count as handled only when there is a playlist; otherwise the item
        // goes on to the superclass.
        if (id == R.id.repeat_mode_off) {
            if (handled = (playlist != null)) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }

        } else if (id == R.id.repeat_mode_single) {
            if (handled = (playlist != null)) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }

        } else if (id == R.id.repeat_mode_all) {
            if (handled = (playlist != null)) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }

        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, Audio320820.this, audioService.getClass()));
            }
            handled = true;

        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;

        } else if (id == R.id.refresh) {
            // Saves the list position first, so the list returns to the same row after the
            // expanded playlist replaces the adapter's data.
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;

        } else if (id == R.id.share) {
            String currentTrack = "";

            // Share text prefers the service's now-playing text, skipping no_track, plus the uri
            // of a remote current item. Without a service track, the local current item is
            // described instead, and with nothing at all the app name fills the listening_to
            // string.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0
                        && !title.equals(getString(R.string.no_track))) {
                    currentTrack = getString(R.string.listening_to, title);
                }
                AudioItem item = audioService.getCurrentItem();
                if (item != null && item.isRemote()) {
                    if (currentTrack.length() > 0) {
                        currentTrack += " ";
                    }
                    currentTrack += item.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                currentTrack = describeTrack(playlist.getCurrentItem());
            }

            if (currentTrack.length() == 0) {
                currentTrack = getString(R.string.listening_to,
                        AppInfo.getAppName(Audio320820.this, listeningColorId));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, currentTrack);
            startActivity(shareIntent);
            handled = true;
        }

        // Anything not handled above goes to the base activity, which receives the same item.
        if (!handled) {
            boolean parentHandled = super.onOptionsItemSelected(menuItem);
            handled = parentHandled;
        }
        return handled;
    }






    @Override
    protected void onUserLeaveHint() {
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action; serviceBinding guards against a second bind before the
        // connection arrives.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.evnelia.moba.ml.yuassana.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // clears the field, so one start/stop cycle registers each receiver exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED");
            filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED");
            filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED");
            filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evnelia.moba.ml.yuassana.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evnelia.moba.ml.yuassana.Audio320820.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evnelia.moba.ml.yuassana.Audio320820.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evnelia.moba.ml.yuassana.Audio320820.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evnelia.moba.ml.yuassana.Audio320820.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evnelia.moba.ml.yuassana.Audio320820.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the controls in line with whatever service state is already known before any
        // broadcast arrives.
        refreshControls();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onPause() {
        super.onPause();

        // Runs on every pause, so the list position and playback index survive the activity being
        // killed.
        savePlaybackState();
        retainingInstance = false;
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio320820_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding covers a bind that has not connected yet, and both flags are cleared so the
        // next onStart binds again.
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

        stopBlinking();
        // Cached views are dropped, so the next refresh looks them up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }


    @Override
    protected void onDestroy() {
        // Cancels an unfinished info fetch and drops the service reference before the base class
        // tears down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();

    }


    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent data) {
        // Code 50 is the write-settings screen opened by checkWriteSettingsPermission. If the
        // permission was granted and a request is pending, the storage check runs next; otherwise
        // the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                    checkStoragePermission(pendingPermissionRequest, pendingPermissionTrack);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, responseCode, data);
    }


    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        // Codes 1, 2 and 3 match checkStoragePermission. Only the first result is checked, since a
        // single permission was requested, and the pending track is read before the reset below.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after any permission result, whether or not the
        // permission was granted.
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }


    @Override
    protected void onRestart() {
        super.onRestart();

        // Depending on the manager's saved status, an expandable playlist is either expanded again
        // or reloaded from the file saved within the last 24 hours.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio320820_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeAllowed = 86400000L;
                loadPlaylist(maxAgeAllowed);
            }
        }
    }



    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateItemContextMenu, and the group id selects
        // the action.
        int index = item.getItemId();
        if (index != -1) {
            Intent serviceIntent = null;
            switch (item.getGroupId()) {

                // Ringtone, notification and alarm first need write-settings access and then
                // storage access; each step stores the pending request so it can resume after the
                // system screen or the permission prompt.
                case 1:
                    // Set as Ringtone
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermission(1, index);
                        } else {
                            checkWriteSettingsPermission(1, index);
                        }
                        return true;
                    }
                    break;

                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermission(2, index);
                        } else {
                            checkWriteSettingsPermission(2, index);
                        }
                        return true;
                    }
                    break;

                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermission(3, index);
                        } else {
                            checkWriteSettingsPermission(3, index);
                        }
                        return true;
                    }
                    break;


                case 4:
                    // Share the selected track
                    if (shareAllowed) {
                        // Shares the same description as describeTrack, with the app name as the
                        // fallback text.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String textExtra = describeTrack(audioItem);
                                if (textExtra.length() == 0) {
                                    textExtra = getString(R.string.listening_to,
                                            AppInfo.getAppName(Audio320820.this, listeningColorId));
                                }
                                serviceIntent = new Intent(Intent.ACTION_SEND);
                                serviceIntent.setType("text/plain");
                                serviceIntent.putExtra(Intent.EXTRA_TEXT, textExtra);

                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (serviceIntent != null) {
                            startActivity(serviceIntent);
                            return true;
                        }
                    }
                    break;


                case 6:
                    // View track info
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            trackItem.source.isLive();
                            pendingTrackItem = trackItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        AudioItem queueItem = playlist.getItem(index);
                        if (queueItem != null && queueItem.isDownloadable()
                                && !queueItem.source.isLive()) {
                            // Download then play: a play intent for this track and a playlist-load
                            // intent are wrapped in PendingIntents and handed to the cache service
                            // as its callback. IdGenerator supplies distinct request codes so that
                            // separate requests do not share one PendingIntent.
                            int callbackId = IdGenerator.next();

                            Playlist currentPlaylist = playlist;
                            String trackTitle = queueItem.title;

                            Intent startIntent = new Intent("com.evnelia.moba.ml.yuassana.audio.action.PLAY",
                                    null, this, AudioService.class);
                            startIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", index);
                            startIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                startIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            startIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio320820_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && trackTitle.isEmpty() == false) {
                                startIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TITLE", trackTitle);
                            }

                            Intent callbackIntent = Audio320820_PlaylistManager.createLoadIntent(this,
                                    "Audio320820_playlist.json");
                            startIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(),
                                    callbackIntent, 0));

                            PendingIntent callback = PendingIntent.getService(this,
                                    callbackId, startIntent, 0);

                            if (callback != null) {
                                // Without a bound cache service, the same download is started by
                                // intent with AUTOPLAY set and the callback attached.
                                if (audioCacheService != null) {
                                    audioCacheService.download(queueItem.uri, false, true, callback);
                                } else {
                                    Intent msgIntent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    msgIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", queueItem.uri);
                                    msgIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", true);
                                    msgIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY_INTENT", callback);
                                    startService(msgIntent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    break;


                case 12:
                    if (playlist != null) {
                        AudioItem queueItem = playlist.getItem(index);
                        if (queueItem != null && queueItem.isDownloadable()
                                && !queueItem.source.isLive()) {
                            // Downloads only, with no auto-play; it goes through the bound cache
                            // service when there is one and by intent otherwise.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(queueItem.uri);
                            } else {
                                Intent msgIntent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                msgIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", queueItem.uri);
                                msgIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", false);
                                startService(msgIntent);
                            }
                            return true;
                        }
                    }
                    break;


                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem queueItem = playlist.getItem(index);
                        if (queueItem != null) {
                            // Cancelling needs a bound cache service; without one, the item falls
                            // through to the final return.
                            audioCacheService.cancelDownload(queueItem.uri);
                            return true;
                        }
                    }
                    break;


                // Both groups simply play the chosen track.
                case 14:
                case 15:
                    // Start playing the selected track immediately
                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();

                    break;

                case 16:
                    // Pause the selected track
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        serviceIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    return true;


                case 17:
                    // Stop the selected track
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    return true;


                case 18:
                    // Reset the selected track's position
                    if (audioService != null && playlist != null) {
                        boolean needRefresh = false;
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {
                            needRefresh = true;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                        } else if (audioCacheService != null) {
                            needRefresh = true;
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        if (needRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;


                case 19:
                    // Delete the cached file of the selected track
                    if (playlist != null) {
                        AudioItem queueItem = playlist.getItem(index);
                        if (queueItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(queueItem.uri);
                            } else {
                                Intent msgIntent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                msgIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", queueItem.uri);
                                startService(msgIntent);
                            }
                            return true;
                        }
                    }
                    break;

                default:
                    // Unknown groups and a -1 item id go to the base class; the known groups that
                    // do not return earlier end at the final return true.
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }
}
