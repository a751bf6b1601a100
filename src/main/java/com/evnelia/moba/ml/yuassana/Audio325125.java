/*
 * Drives an audio playlist screen: a RecyclerView of tracks, a control bar with play, pause,
 * previous, next and seek, shuffle and repeat indicators, and per-track context actions for
 * ringtone, sharing, track info and offline caching. Playback runs in a bound AudioService, which
 * is bound in onStart and unbound in onStop; three local broadcast receivers report playback,
 * ringtone and playlist-manager events back to the screen. The playlist is either built at once
 * from resource arrays or loaded and expanded by Audio325125_PlaylistManager, which hands it over
 * through its static current playlist plus a broadcast. Shuffle and repeat modes live in a named
 * preference store, while scroll position and track state live in the activity's own preferences.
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
 * Serves as its own click listener for the control buttons and as both item-click and context-menu
 * listener of the playlist adapter, which is why refreshPlaylistView passes this three times when
 * it builds the adapter.
 */
public class Audio325125 extends AndromoActivity
              implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                         PlaylistAdapter.ContextMenuListener {
    private static boolean active = true;

    /*
     * Shared activity helper instance
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    /**
     * Holds the last swatch color from onToolbarSwatchReady. A swatch value of -1 leaves it
     * unchanged, so the control bar keeps its layout background.
     */
    private int toolbarColor;

    /**
     * Builds the share line as title (album, artist, year), skipping empty parts. For example,
     * title "A", album "B" and year "2001" give "A (B, 2001)". When isRemote is set, the URI is
     * appended after a space. With no title, the URI alone is used. A null item gives an empty
     * track text, which is still wrapped in the listening_to string.
     */
    private String buildTrackText(AudioItem audioItem) {
        String trackText = "";

        if (audioItem != null) {
            String title = audioItem.title;

            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Parentheses appear only when at least one of album, artist or year is non-empty.
                // For example, title "A" with only artist "C" gives "A (C)", and title "A" alone
                // stays "A".
                if (hasAlbum || hasArtist || hasYear) {
                    trackText = title + " (";

                    if (hasAlbum) {
                        trackText += album;

                        if (hasArtist) {
                            trackText += ", " + artist;
                        }

                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackText += artist;

                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    } else if (hasYear) {
                        trackText += year;
                    }

                    trackText += ")";
                } else {
                    trackText = title;
                }

                if (audioItem.isRemote()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }

                    trackText += audioItem.uri;
                }
            } else {
                // With a null or empty title the URI becomes the whole text, whether or not the
                // item is remote. If the URI is also empty the text stays "".
                String url = audioItem.uri;

                if (url != null && url.length() > 0) {
                    trackText = audioItem.uri;
                }
            }
        }

        // The text is substituted into the listening_to format string, so callers get the wrapped
        // sentence and never the raw track text.
        return getString(R.string.listening_to, trackText);
    }

    /**
     * The code is 1 for ringtone, 2 for notification or 3 for alarm. The code and the track index
     * are parked in the pending fields because the permission dialog and
     * onRequestPermissionsResult arrive later and need them. When the permission is already held,
     * the work happens at once and the pending pair is cleared.
     */
    private void saveWithStoragePermission(int requestCode, int index) {
        // Must be stored before any dialog or permission request starts, because
        // onRequestPermissionsResult passes pendingTrackIndex to setRingtone.
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The system asks for a rationale once the user has refused before. In that case a
            // confirm dialog comes first: OK goes on to the request, while Cancel, back or an
            // outside tap drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The code sent here comes back in onRequestPermissionsResult,
                                // whose cases 1 to 3 pick the RingtoneManager type for the pending
                                // track.
                                ActivityCompat.requestPermissions(Audio325125.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;
                            // showConfirmDialog gives this same listener to both buttons, so which
                            // tells them apart. Negative and any other value abandon the request.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No rationale is needed, so the system prompt is shown directly. Its outcome
                // arrives in onRequestPermissionsResult under the same requestCode.
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // Maps the code to a RingtoneManager type. Any code other than 1 to 3 does nothing but
            // still clears the pending state below.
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
                default:
                    break;
            }

            // No callback will follow on this path, so the pending pair is reset to the -1 "none"
            // value here.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Sends a LOAD request for the saved playlist JSON to the playlist manager service. The reply
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver; the second
     * reply starts an expansion instead.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent(
                "com.evnelia.moba.ml.yuassana.Audio325125.PlaylistManager.action.LOAD",
                null, this, Audio325125_PlaylistManager.class);

        // Same file name that savePlaylist and the download auto-play load intent use, so all
        // three refer to one stored playlist.
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME",
                "Audio325125_playlist.json");

        // Passed through as an extra for the manager to use. Callers here pass 86400000 (24 hours)
        // or 0.
        intent.putExtra(
                "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);

        startService(intent);
    }

    /**
     * Static entry point that forwards to the private instance method on the given activity, for
     * code that holds only an activity reference.
     */
    static void showTrackInfo(Audio325125 audio, AudioItem item, TrackMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    /**
     * Clears the saved dialog scroll offset and returns the new value, 0.
     */
    static int resetTrackInfoScrollY(Audio325125 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Drops the item whose info is being fetched and returns the new value, null.
     */
    static AudioItem clearTrackInfoItem(Audio325125 audio) {
        audio.trackInfoItem = null;
        return null;
    }

    /**
     * Drops the running info task reference and returns the new value, null.
     */
    static TrackInfoTask clearTrackInfoTask(Audio325125 audio) {
        audio.trackInfoTask = null;
        return null;
    }

    /**
     * Called from the metadata listeners through showTrackInfo, possibly off the main thread, so the
     * UI work is posted to the handler. The task and item fields are cleared first, so a cancel in
     * the progress dialog finds nothing to cancel.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next showDialog
                    // for it rebuilds it through onCreateDialog and runs onPrepareDialog, which
                    // starts a fresh fetch.
                    removeDialog(DIALOG_PROGRESS_GETTING_INFO);

                    // Artist, album and year stay empty on every path of this method, so
                    // onPrepareDialog hides those three sections. Only the title, server and
                    // description sections can appear from here.
                    String title = "";
                    String artist = "";
                    String album = "";
                    String year = "";
                    String shoutcast = "";
                    String description = item.description;

                    // Compared by reference with the shared empty instance. A call with
                    // TrackMetadata.empty(), as made for a stream URL that is not new, takes the
                    // else branch and shows just the item title.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String newline = System.getProperty("line.separator");

                        // A non-empty stream title goes under the item title after a blank line.
                        // For example, item "Radio" and stream "Song" give "Radio", an empty line,
                        // then "Song".
                        if (metadata.getStreamTitle().length() > 0) {
                            title = item.title + newline + newline + metadata.getStreamTitle();
                        } else {
                            title = item.title;
                        }

                        // Server block: online or offline status, then the current and unique
                        // listeners, peak, maximum and bitrate lines, joined by the platform line
                        // separator. online counts as true when it is non-zero.
                        shoutcast = getString((metadata.online != 0) ?
                                                    R.string.metadata_status_online :
                                                    R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        title = item.title;
                    }

                    // Stored in fields rather than passed on, because onPrepareDialog reads them
                    // to fill the dialog and onSaveInstanceState writes them out across
                    // recreation.
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = artist;
                    trackInfoAlbum = album;
                    trackInfoYear = year;
                    trackInfoDescription = description;

                    // A new info dialog starts at the top instead of at the previous dialog's
                    // scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog builds the dialog once through onCreateDialog, then calls
                    // onPrepareDialog on every show, which copies the fields set above into the
                    // views.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * Both known modes use the same shuffle icon and differ only in tint: SHUFFLE uses activeTint
     * and SEQUENTIAL uses inactiveTint.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleView != null) {
            // Change image
            int shuffleImageResId;
            int shuffleImageColor;

            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleImageResId = R.drawable.ic_shuffle_black_24dp;
                    shuffleImageColor = activeTint;
                    break;
                case SEQUENTIAL:
                    shuffleImageResId = R.drawable.ic_shuffle_black_24dp;
                    shuffleImageColor = inactiveTint;

                    shuffleView.setImageDrawable(getResources().getDrawable(shuffleImageResId));
                    break;
                // An unknown mode applies its image and filter itself and returns, skipping the
                // shared setColorFilter after the switch.
                default:
                    shuffleImageResId = R.drawable.ic_shuffle_black_24dp; // Use shuffle image for unknown mode
                    shuffleImageColor = inactiveTint;

                    shuffleView.setImageDrawable(getResources().getDrawable(shuffleImageResId));
                    shuffleView.setColorFilter(shuffleImageColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleView.setColorFilter(shuffleImageColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which may be
     * separate objects, then updates the indicator, stores the choice and shows the message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Null when the service is not bound yet or holds no playlist; then only the activity copy
        // and the preference change.
        Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;

            // The service list is reshuffled only when its order differs from the activity list
            // that was just shuffled. With no activity playlist, sameOrder is false, so the
            // service list is always shuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameOrder = (playlist != null) ?
                                           audioServicePlaylist.hasSameOrder(playlist) : false;
                if (!sameOrder) {
                    audioServicePlaylist.shuffle();
                }
            }
        }


        // Updated even when neither playlist exists, so the indicator and the stored preference
        // still follow the user's choice.
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPreferencesStore();

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                // Stored by enum name, and getShuffleMode reads it back with valueOf. Renaming a
                // constant would make a stored older name throw IllegalArgumentException on read.
                prefsEditor.putString(KEY_SHUFFLE_MODE, shuffleMode.name());

                prefsEditor.commit();
            }
        }

        // A null or empty message shows no toast; the options-menu paths pass null.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK gets its own repeat-one icon. OFF and ALL_TRACKS share the plain repeat icon and
     * differ by tint, with activeTint for ALL_TRACKS and inactiveTint for OFF.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatView != null) {
            // Change image
            int repeatImageResId;
            int repeatImageColor;

            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatImageResId = R.drawable.ic_repeat_black_24dp;
                    repeatView.setImageDrawable(getResources().getDrawable(repeatImageResId));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatImageColor = activeTint;
                    break;
                case OFF:
                    repeatImageResId = R.drawable.ic_repeat_black_24dp;
                    repeatView.setImageDrawable(getResources().getDrawable(repeatImageResId));
                    repeatImageColor = inactiveTint;
                    break;
                case ONE_TRACK:
                    repeatImageResId = R.drawable.ic_repeat_one_black_24dp;
                    repeatView.setImageDrawable(getResources().getDrawable(repeatImageResId));
                    repeatImageColor = activeTint;
                    break;
                // An unknown mode applies its own image and filter and returns, skipping the
                // setColorFilter after the switch.
                default:
                    repeatImageResId = R.drawable.ic_repeat_black_24dp; // Use repeat image for unknown mode
                    repeatImageColor = inactiveTint;

                    repeatView.setImageDrawable(getResources().getDrawable(repeatImageResId));
                    repeatView.setColorFilter(repeatImageColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatView.setColorFilter(repeatImageColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, the service receives the mode through its setRepeatMode method, not through
     * its playlist's field. The activity playlist field is set directly.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPreferencesStore();

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                // Stored by enum name under KEY_REPEAT_MODE; getRepeatMode converts it back with
                // valueOf.
                prefsEditor.putString(KEY_REPEAT_MODE, repeatMode.name());

                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener serves both OK and Cancel, so callers switch on which. The cancel listener
     * covers back presses and outside taps, which press neither button.
     */
    private void showConfirmDialog(String message,
                                   final DialogInterface.OnClickListener onClickListener,
                                   final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the argument is true and the
     * service holds this activity's playlist; in every other case play shows. The parameter hides
     * the static field of the same name.
     */
    private void updatePlayPauseButtons(boolean active) {
        boolean isPlaying = active && isPlayingCurrentPlaylist();

        // Looked up lazily and cached in fields. onCreate fills them first, so later calls
        // normally skip findViewById.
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

    // Checks whether the cached file for the given name exists on storage
    private boolean cachedFileExists(String fileName) {
        // The short-circuit order means getItemPath runs only when the cache service is bound and
        // the name is non-empty.
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
                new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * True for any non-null URL that differs from lastBadUrl, and false for null. While lastBadUrl
     * is null, every non-null URL counts as new. onPrepareDialog uses it to decide whether to
     * fetch stream metadata or show the info at once.
     */
    private boolean isNewBadUrl(String url) {
        boolean isNewBadUrl = false;

        if (url != null && !url.equals(lastBadUrl)) {
            isNewBadUrl = true;
        }

        return isNewBadUrl;
    }

    /**
     * Keeps one Toast instance and swaps its text, so a quick series of messages updates one toast
     * instead of queueing several.
     */
    private void showToast(String message) {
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
     * The write-settings grant can only be given in the system settings screen, so the user first
     * confirms here. The result comes back to onActivityResult under
     * WRITE_SETTINGS_PERMISSION_REQUEST_CODE, which then moves on to the storage permission using
     * the pending pair stored here.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package: URI opens this app's own entry in the write-settings
                            // screen instead of the full app list.
                            intent.setData(Uri.parse("package:" +
                                           "com.evnelia.moba.ml.yuassana"));

                            startActivityForResult(intent,
                                    WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default: {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    // Hands the given playlist to the audio service, keeping the current track in sync
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();

            if (audioServicePlaylist != null) {
                Playlist.checkState();

                // When the service list does not match the activity's current playlist, work goes
                // on only if the service list is the same list as the new one. Otherwise the
                // method returns early, and the new list is not handed to the service at all.
                if (!audioServicePlaylist.matches(playlist)) {
                    if (!audioServicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Starts from the service's current index. If that index is -1, or the new
                    // list holds a different item there, the position is found again by item, then
                    // by URI, or becomes -1 when the service has no current item.
                    int currentIndex = audioServicePlaylist.getCurrentIndex();

                    if (currentIndex == -1 || !AudioItem.areSame(
                            newPlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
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

                    // Applied only when valid, so an unmatched item leaves the new playlist's own
                    // current index as it was.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The service's playback state is copied even when the lists match, so the new
                // list reports the actual player state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Every handover to the service in this class resets startIndex to 0 right after
            // setPlaylist.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Looked up once and cached; onStop does not clear this field, unlike titleView and seekBar.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * A tintColor of -1 means the tint comes from the toolbar theme's text color. Without a
     * toolbar theme, activeTint keeps its previous value, which starts as the field default.
     * inactiveTint is then derived from activeTint through the toolbar theme, or equals it when
     * there is none.
     */
    private void applyThemeColors(int tintColor) {
        if (tintColor == -1) {
            int toolbarThemeResId =
                    ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarThemeResId != 0) {
                tintColor = ThemeUtils.getTextColor(
                        ThemeUtils.resolveTheme(this, toolbarThemeResId));

                activeTint = tintColor;
            }
        } else {
            activeTint = tintColor;
        }

        // Without a toolbar theme the two tints are equal, so active and inactive indicators look
        // the same.
        inactiveTint = activeTint;

        int toolbarThemeResId =
                ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarThemeResId != 0) {
            inactiveTint = ThemeUtils.getSecondaryColor(
                    ThemeUtils.resolveTheme(this, toolbarThemeResId), activeTint);
        }

        ImageView playIcon = (ImageView)findViewById(R.id.play);

        if (playIcon != null) {
            playIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);

        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView)findViewById(R.id.track_title);

        if (titleText != null) {
            titleText.setTextColor(activeTint);
        }

        TextView currentTimeText = (TextView)findViewById(R.id.time_current);

        if (currentTimeText != null) {
            currentTimeText.setTextColor(activeTint);
        }

        ImageView prevIcon = (ImageView)findViewById(R.id.prev);

        if (prevIcon != null) {
            prevIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView)findViewById(R.id.next);

        if (nextIcon != null) {
            nextIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        // Both indicators are reset to inactiveTint whatever their mode, so a SHUFFLE or
        // ALL_TRACKS tint is lost until updateShuffleIndicator or updateRepeatIndicator runs
        // again.
        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);

        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView)findViewById(R.id.time_total);

        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeTint);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and the device has telephony when the type is ringtone. The
     * actual write is left to SetRingtoneService, whose result is broadcast to
     * SetRingtoneReceiver.
     */
    private void setRingtone(int index, int type) {
        String state = Environment.getExternalStorageState();

        // getSetRingtoneLabel throws for types other than the three RingtoneManager constants;
        // every caller here passes one of those three.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            Playlist playlist = this.playlist;

            if (playlist != null) {
                AudioItem selectedItem =
                        (playlist.isValidIndex(index) ? playlist.getItem(index) : null);

                if (selectedItem != null) {
                    if (selectedItem.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSetRingtoneLabel(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type needs a phone radio; notification and alarm
                        // sounds are still allowed on devices without one.
                        if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // Receives the item, the playlist folder and the type as extras, so it
                            // works on its own copy of the track details.
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_ITEM",
                                    selectedItem);
                            intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_TYPE",
                                    type);

                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSetRingtoneLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looked up lazily. blinker and stopBlinking act on this cached view, so they do nothing until
     * it has been set.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Marks the index as current in the activity playlist, then sends a play command to the
     * service with that index. The item is fetched from the adapter only to check that it exists;
     * with no adapter or no item there, nothing is sent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // recyclerView is assigned in onCreate, so this method must not run before onCreate has
        // finished.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem selectedItem = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

        if (selectedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());

                intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", index);

                startService(intent);

                // Clearing the cached title view makes refreshPlayerControls look it up again and,
                // because titleView is null, replace the title with the service's now-playing
                // text.
                titleView = null;

                // When the service is not bound yet, binding with the same intent makes
                // onServiceConnected refresh the controls. Otherwise they are refreshed at once.
                if (!serviceBound) {
                    serviceBinding = true;

                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerControls();
                }
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText keeps the shown text apart from the view, so it survives recreation through
        // onSaveInstanceState and can be compared with no_track.
        statusText = title;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName() {
         return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Maps a RingtoneManager type to the label used in the "unable to set" messages. It throws
     * IllegalArgumentException for any other type.
     */
    private String getSetRingtoneLabel(int ringtoneType) {
        String label = "";

        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + ringtoneType);
        }

        return label;
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. A fresh expander
     * playlist, using the stored shuffle and repeat modes, is registered with the manager before
     * the EXPAND request is sent. The reply arrives as PLAYLIST_EXPANDED or ERROR in
     * PlaylistManagerReceiver, and both stop the refresh animation started here.
     */
    private void expandPlaylist() {
        final String PLAYLIST_PATH =
                       "Audio325125/playlist_771580_688754_325125";

        Intent intent = new Intent(
                "com.evnelia.moba.ml.yuassana.Audio325125.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio325125_PlaylistManager.class);

        Playlist.PlaylistExpander expanderBuilder =
                                       new Playlist.PlaylistExpander(this);

       expanderBuilder.key = PLAYLIST_PATH;
       expanderBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
       expanderBuilder.shuffleMode = getShuffleMode();
       expanderBuilder.repeatMode = getRepeatMode();
       expanderBuilder.id = getClass().getName();

        // Registered before startService, so the manager's current playlist is in place before the
        // request is sent. PlaylistManagerReceiver later reads the result back through
        // getCurrentPlaylist.
        Audio325125_PlaylistManager.setCurrentPlaylist(expanderBuilder.build());

        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio325125_track_files);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio325125_track_titles);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio325125_track_descriptions);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio325125_track_types);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME",
                "Audio325125_playlist.json");
        // Asks the manager to write the expanded list to the same JSON file, which is why the
        // PLAYLIST_EXPANDED handler, unlike the loaded one, does not call savePlaylist.
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Builds the adapter on first use and later only swaps its playlist, then scrolls back to the
     * row saved by savePlaybackState (0 by default). It may also start playback for a pending
     * auto-play track or refresh.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                        this, this, this, playlist,
                        R.layout.audio_list_row_audio325125));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // getPreferences is this activity's private file, separate from the named store used
            // for shuffle and repeat.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (playlist != null && audioService != null) {
                // autoPlayTrack comes from the launch intent and takes precedence over
                // refreshPending. It is consumed, set to -1, whether or not playback starts, so it
                // fires at most once.
                if (autoPlayTrack >= 0) {
                    boolean sameAsPlaylist = playlist.isSameAs(
                            audioService.getPlaylist());

                    // Playback starts only when the service is stopped, or paused on a different
                    // list. A paused session of this same list is left paused.
                    if ( audioService.isStopped() ||
                         (audioService.isPaused() && !sameAsPlaylist) ) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                } else if (refreshPending) {
                    // With no pending track, a pending refresh starts from track 0 under the same
                    // stopped-or-paused-elsewhere rule.
                    boolean sameAsPlaylist = playlist.isSameAs(
                            audioService.getPlaylist());

                    if ( audioService.isStopped() ||
                          (audioService.isPaused() && !sameAsPlaylist) ) {
                        playTrack(0);
                    }
                } else {
                    // Nothing was pending, so the flag is already false and needs no reset.
                    return;
                }

                refreshPending = false;
            }
        }
    }

    /**
     * A named file rather than getPreferences, so any code that opens the same name reads and
     * writes the same shuffle and repeat values.
     */
    private SharedPreferences getPreferencesStore() {
        return getSharedPreferences(
                "com.evnelia.moba.ml.yuassana.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored name, with OFF as the default. valueOf either returns a constant or throws
     * IllegalArgumentException for an unknown name, so the fallback chain below runs only when the
     * preference store is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPreferencesStore();
        Playlist.RepeatMode repeatMode = null;

        if (prefs != null) {
            String name = prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());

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
     * Same pattern as getRepeatMode with SEQUENTIAL as the default. The fallback to the playlist,
     * then the service, then SEQUENTIAL applies only when no preference store is available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPreferencesStore();
        Playlist.ShuffleMode shuffleMode = null;

        if (prefs != null) {
            String name = prefs.getString(KEY_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());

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

    /**
     * Saves the first fully visible row, the playlist's playback state name and its current index
     * into the activity preferences. It runs in onPause and before a refresh, and
     * refreshPlaylistView scrolls back to the saved row.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // NO_POSITION (-1) comes back when no row is fully visible, for example with an empty
            // list; it is stored as 0 so the later scrollToPosition stays in range.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();

                if (prefsEditor != null) {
                    prefsEditor.putInt(KEY_LIST_INDEX, listIndex);

                    if (playlist != null) {
                        prefsEditor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());

                        prefsEditor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * True when the service is bound and holds the same list as this activity, whatever its state:
     * playing, paused or stopped all count. Most control and broadcast handling is gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()) ) ? true : false;
    }

    /**
     * Write-settings needs a runtime grant only from API 23 (M); on older releases it counts as
     * granted.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Only PHONE_TYPE_NONE counts as no telephony. When no TelephonyManager is available, the
     * device is assumed to have telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        // Without a TelephonyManager this check is skipped and true is returned.
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }

        return hasTelephony;
    }

    /**
     * When the refresh menu item exists, its action view is expanded at once to act as the
     * spinner. Otherwise the request is remembered in refreshAnimating, and onCreateOptionsMenu
     * starts the animation once the item exists.
     */
    private void startRefreshAnimation() {
        boolean startAnimation = false;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            startAnimation = true;
        }

        // False when the animation started now and true when it is deferred. It is saved across
        // recreation as StartProgressWhenActionReady.
        refreshAnimating = startAnimation; // Defer animation
    }

    /**
     * Puts progress at 0 and the current-time label at "0:00", used when playback stops. The seek
     * bar's max and the total time are left as they were.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Clears the deferred flag too, so a pending animation does not start when the menu is next
     * built.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshAnimating = false; // Cancel deferred animation
    }

    /**
     * Brings the whole control bar in line with the service. When the service holds this playlist,
     * the seek bar gets the duration and position, the time labels and title are filled, and a
     * progress tick is scheduled while playing. Otherwise every control resets to the idle,
     * no_track look.
     */
    private void refreshPlayerControls() {
        // Always looked up again because onStop clears the cached seekBar field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when none is shown yet or it reads no_track, so a
                    // title or error text set by the broadcast receiver is kept.
                    if (titleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();
                    String positionText = "";

                    // A position of -1 means unknown and is shown as 0 with "0:00".
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);

                        positionText = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }

                    setCurrentTimeText(positionText);

                    int duration = audioService.getDuration();

                    setTotalTimeText((duration != -1) ?
                            TimeFormatter.format(duration) : "0:00");

                    // Starts the one-second progressUpdater chain, which keeps scheduling itself
                    // while the service reports playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // onProgressChanged acts only on user drags (fromUser), so progress set by code
                // does not seek. It seeks only when this playlist is the service's one; otherwise
                // just the label follows the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });

                // The pause button shows only while the service reports it is playing; when paused
                // or preparing, play shows.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Service missing or busy with another list: the bar is disabled and shows the
                // idle look.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // Rows are rebound so their display follows the idle state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registers the activity's playlist with the manager, then asks it to write the JSON file that
     * loadPlaylist reads. Its PLAYLIST_SAVED reply takes no action in PlaylistManagerReceiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio325125.PlaylistManager.action.SAVE",
                null, this, Audio325125_PlaylistManager.class);

        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME",
                "Audio325125_playlist.json");

        // Set before startService, so the manager's current playlist is in place before the SAVE
        // request is sent.
        Audio325125_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blink and forces the time label visible, since a tick may have left it hidden. It
     * does nothing until currentTimeView has been looked up.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Negative indices are ignored; any other index goes to playTrack, which checks the adapter
     * for an item.
     */
    @Override
    public void onItemClick(int index) {
        if (index >= 0) {
            playTrack(index);

            String eventName = getAnalyticsEventName();
            String screenName = getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry uses its category as the group id and the track index as the item id;
     * onContextItemSelected reads both back to dispatch. The header falls back to a generic title
     * when the slot holds no item, and the track-info entry is then left out.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                menu.add(MENU_CATEGORY_TRACK_INFO, index, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the flag and telephony, matching the check setRingtone
            // makes later.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(MENU_CATEGORY_RINGTONE, index, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(MENU_CATEGORY_NOTIFICATION_SOUND, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(MENU_CATEGORY_ALARM_SOUND, index, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(MENU_CATEGORY_SHARE, index, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
                return (getString(R.string.Audio325125_activity_title));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
                return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of parent screens, read from a resource array and used by the base class.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static helper with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The write-settings screen gives no useful result code, so the grant is checked again with
     * canWriteSettings. When granted and a request is pending, the flow moves on to the
     * storage-permission step with the stored code and index; a refusal drops the pending request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        switch (requestCode) {
            case WRITE_SETTINGS_PERMISSION_REQUEST_CODE:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        saveWithStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control-bar buttons and indicators. Play, pause and stop are sent to the service
     * as commands; previous and next either go to the service or only move the local selection;
     * shuffle and repeat step through their modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The activity's list is handed over first, so play always acts on this
                    // screen's playlist at its current index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());

                    intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    String eventName = getAnalyticsEventName();
                    String screenName = getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());

                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());

                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // True implies audioService is non-null, which guards the use of audioService
                // below.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getRewindAction(), null,
                            this, audioService.getClass());

                    startService(intent);
                } else {
                    // The service is not playing this list, so only the activity playlist's
                    // current index moves and rows are redrawn; nothing starts playing.
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getSkipAction(), null,
                            this, audioService.getClass());

                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The toggle reads the stored preference, not the playlist field, so it works
                // before any playlist exists.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
                // toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();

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
    }

    /**
     * Dispatches on the group id, which is the menu category, and uses the item id as the track
     * index. The method returns true once a known category is handled, and leaves unknown groups
     * and the -1 id to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int menuItemId = menuItem.getItemId();

        if (menuItemId != -1) {
            // Group ids are the MENU_CATEGORY values given to menu.add in onCreateItemContextMenu.
            int categoryId = menuItem.getGroupId();

            switch (categoryId) {
                case MENU_CATEGORY_RINGTONE:
                    // Each sound type first needs write-settings, then storage. With
                    // write-settings missing, requestWriteSettingsPermission parks the code and
                    // index, and onActivityResult resumes at saveWithStoragePermission.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            saveWithStoragePermission(1, menuItemId);
                        } else {
                            requestWriteSettingsPermission(1, menuItemId);
                        }
                    }

                    break;
                case MENU_CATEGORY_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            saveWithStoragePermission(2, menuItemId);
                        } else {
                            requestWriteSettingsPermission(2, menuItemId);
                        }
                    }

                    break;
                case MENU_CATEGORY_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            saveWithStoragePermission(3, menuItemId);
                        } else {
                            requestWriteSettingsPermission(3, menuItemId);
                        }
                    }

                    break;
                case MENU_CATEGORY_TRACK_INFO:
                {
                    AudioItem audioItem =
                                  (playlist != null) ? playlist.getItem(menuItemId) : null;

                    if (audioItem != null) {
                        boolean isLiveStream = audioItem.source.isLive();

                        // Only records the item and shows the progress dialog. The fetch itself
                        // starts in onPrepareDialog, which reads trackInfoItem.
                        trackInfoItem = audioItem;

                        showDialog(DIALOG_PROGRESS_GETTING_INFO);
                    }
                    break;
                }
                // Shares the buildTrackText line for the chosen track as plain text through the
                // system chooser.
                case MENU_CATEGORY_SHARE:
                {
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        AudioItem audioItem =
                                (playlist != null) ? playlist.getItem(menuItemId) : null;

                        if (audioItem != null) {
                            String shareText = buildTrackText(audioItem);

                            // Falls back to a line naming the app when the built text is empty.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                                      AppInfo.getAppName(this, defaultColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, (playlist != null) ?
                                            R.string.error_could_not_get_selected_item :
                                            R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }

                    break;
                }
                case MENU_CATEGORY_PLAY:
                case MENU_CATEGORY_PLAY_NOW:
                {
                    playTrack(menuItemId);

                    String eventName = getAnalyticsEventName();
                    String screenName = getActivityTitleForAnalytics();
                    break;
                }
                // Only downloadable, non-live items are queued. PLAY_AFTER_DOWNLOAD also builds an
                // auto-play pending intent that the cache service can fire when the download ends;
                // DOWNLOAD_FOR_OFFLINE just downloads.
                case MENU_CATEGORY_DOWNLOAD_FOR_OFFLINE:
                case MENU_CATEGORY_PLAY_AFTER_DOWNLOAD:
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemId);

                        if (audioItem != null && audioItem.isDownloadable() &&
                                !audioItem.source.isLive()) {
                            boolean autoplay =
                                    (categoryId == MENU_CATEGORY_PLAY_AFTER_DOWNLOAD);

                            if (autoplay) {
                                // A fresh request code for each pending intent. The system matches
                                // PendingIntents by intent and request code and ignores extras, so
                                // a shared code would make downloads for different tracks reuse
                                // one intent's extras.
                                int requestCode = IdGenerator.next();
                                Playlist autoPlayPlaylist = playlist;
                                String trackTitle = audioItem.title;

                                Intent autoPlayIntent = new Intent(
                                        "com.evnelia.moba.ml.yuassana.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class);

                                autoPlayIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX",
                                        menuItemId);

                                autoPlayIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE",
                                        0);

                                if (autoPlayPlaylist != null) {
                                    autoPlayIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_ID",
                                            autoPlayPlaylist.id);
                                }

                                autoPlayIntent.putExtra(
                                        "com.evnelia.moba.ml.yuassana.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio325125_PlaylistManager.getPrefix());

                                if (trackTitle != null && !trackTitle.isEmpty()) {
                                    autoPlayIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TITLE",
                                            trackTitle);
                                }

                                // Nested pending intent that reloads the saved playlist file,
                                // passed to the play command together with the playlist id and the
                                // manager prefix.
                                Intent loadIntent = Audio325125_PlaylistManager.createLoadIntent(this,
                                        "Audio325125_playlist.json");

                                // Also gets its own IdGenerator code so it is never merged with
                                // another load intent.
                                PendingIntent pendingIntent = PendingIntent.getService(this,
                                        IdGenerator.next(), loadIntent, 0);

                                autoPlayIntent.putExtra(
                                        "com.evnelia.moba.ml.yuassana.extra.PLAYLIST_LOAD_INTENT",
                                        pendingIntent);

                                PendingIntent autoPlayPendingIntent = PendingIntent.getService(this,
                                        requestCode, autoPlayIntent, 0);

                                if (autoPlayPendingIntent != null) {
                                    // Uses the bound cache service directly when available;
                                    // otherwise sends a DOWNLOAD intent carrying the same
                                    // auto-play pending intent.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri,
                                                false, true, autoPlayPendingIntent);
                                    } else {
                                        Intent downloadIntent = new Intent(
                                                "com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);

                                        downloadIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI",
                                                audioItem.uri);
                                        downloadIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY",
                                                true);
                                        downloadIntent.putExtra(
                                                "com.evnelia.moba.ml.yuassana.extra.AUTOPLAY_INTENT",
                                                autoPlayPendingIntent);

                                        startService(downloadIntent);
                                    }
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                    break;
                                }
                            } else {
                                // Plain download with no auto-play, either by a direct call or by
                                // a DOWNLOAD intent with AUTOPLAY set to false.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);

                                    downloadIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI",
                                            audioItem.uri);
                                    downloadIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY",
                                            false);

                                    startService(downloadIntent);
                                }

                                break;
                            }

                            String eventName = getAnalyticsEventName();
                            String screenName = getActivityTitleForAnalytics();
                        }
                    }

                    break;
                }
                // Needs both a playlist and a bound cache service; there is no intent-based
                // fallback here, unlike download and delete.
                case MENU_CATEGORY_CANCEL_DOWNLOAD:
                {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(menuItemId);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    break;
                }
                // Deletes the cached copy through the bound service, or through a DELETE intent to
                // the cache service when it is not bound.
                case MENU_CATEGORY_REMOVE_FROM_OFFLINE_CACHE:
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemId);

                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent removeIntent = new Intent(
                                        "com.evnelia.moba.ml.yuassana.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                removeIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI",
                                        audioItem.uri);

                                startService(removeIntent);
                            }
                        }
                    }

                    break;
                }
                // For the service's current track, playback seeks to 0 and the stored progress
                // resets; for any other track only the stored progress resets. Rows are redrawn
                // only when something changed.
                case MENU_CATEGORY_RESET_OFFLINE_PLAYBACK:
                {
                    if (audioService != null && playlist != null) {
                        boolean resume = false;

                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(menuItemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(menuItemId), 0);
                            }

                            resume = true;
                        } else if (audioCacheService != null) {
                            // Resets only the saved progress for a track that is not currently
                            // loaded in the service.
                            audioCacheService.setItemProgress(playlist.getUri(menuItemId), 0);

                            resume = true;
                        }

                        if (resume) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }
                // Pause and stop apply only to the service's current track of this list; a menu on
                // any other row does nothing.
                case MENU_CATEGORY_PAUSE:
                {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(menuItemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());

                            startService(intent);
                        }
                    }

                    break;
                }
                case MENU_CATEGORY_STOP:
                {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(menuItemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());

                            startService(intent);
                        }
                    }

                    break;
                }
                // Unknown categories fall through to the base class, which decides the return
                // value.
                default:
                    return super.onContextItemSelected(menuItem);
            }
        } else {
            return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Sets up the views and listeners, restores saved fields, then gets a playlist. If the manager
     * is idle and the resources hold tracks, it loads the saved file; if the manager is idle with
     * none, it builds the list directly; if the manager is busy, it only restores flags and the
     * spinner. It ends with the volume stream, the ad, the display rotation and the theme tint.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers all three receivers on this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio325125_activity_title);

        // The control bar layout is put into the stub at runtime, so the buttons looked up below
        // exist only after this inflate.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);

        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);

            View musicControlsView = musicControlsStub.inflate();

            if (musicControlsView == null) {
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

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleView != null) {
            shuffleView.setOnClickListener(this);
        }

        ImageButton repeatView = (ImageButton)findViewById(R.id.indicator_repeat);

        if (repeatView != null) {
            repeatView.setOnClickListener(this);
        }

        // Used without a null check here and in several later methods, so the audio_main layout
        // must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means no color yet. It is used for the app-name fallback in share text.
        if (defaultColor == -1) {
            defaultColor = AppInfo.getAccentColor(this);
        }

        boolean checkForMetadata = false;

        // Keys match those written in onSaveInstanceState; the info dialog text, flags and title
        // come back only on recreation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch still running at save time leaves trackInfoItem set. Restoring it makes the
            // playlist load below use a max age of 0.
            checkForMetadata = (trackInfoItem != null);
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
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // Read only on first creation, so a rotation does not trigger the launch auto-play a
        // second time.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            boolean notification = intent.getBooleanExtra("fromNotification", false);
        }

        // refreshPending gates auto-play of track 0 in refreshPlaylistView and onServiceConnected.
        refreshPending = false;

        // When the manager is not busy, the resource arrays decide the route: if they mark the
        // playlist expandable, the saved file is loaded and the refresh action enabled; otherwise
        // the list is built in place from the same arrays.
        if (!Audio325125_PlaylistManager.isLoadingOrExpanding(this)) {
            boolean hasAssetTracks = Playlist.isExpandable(this,
                    R.array.Audio325125_track_types,
                    R.array.Audio325125_track_files);

            playlistExpandable = hasAssetTracks;

            if (hasAssetTracks) {
                needRefresh = true;

                // 86400000 ms is 24 hours. 0 is used when an info dialog or fetch is being
                // restored.
                long maxAgeMillisecs = (!showingTrackInfo && !checkForMetadata) ?
                        86400000L : 0L;

                loadPlaylist(maxAgeMillisecs);
            } else {
                // Built straight from the four resource arrays with the stored modes.
                // refreshPlaylistView then creates the adapter, since no manager round trip is
                // needed.
                Playlist.PlaylistExpander expanderBuilder =
                        new Playlist.PlaylistExpander(this);

                expanderBuilder.key =
                        "Audio325125/playlist_771580_688754_325125";

                expanderBuilder = expanderBuilder.withResources(this,
                        R.array.Audio325125_track_files,
                        R.array.Audio325125_track_titles,
                        R.array.Audio325125_track_descriptions,
                        R.array.Audio325125_track_types);

                expanderBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expanderBuilder.shuffleMode = getShuffleMode();
                expanderBuilder.repeatMode = getRepeatMode();
                expanderBuilder.id = getClass().getName();

                playlist = expanderBuilder.build();

                refreshPlaylistView();
            }
        } else {
            // The manager is busy from an earlier instance. Flags are recomputed only on a fresh
            // start, since a recreation restored them above. The result arrives later as a
            // broadcast once onStart registers the receiver.
            if (savedInstanceState == null) {
                boolean hasAssetTracks = Playlist.isExpandable(this,
                        R.array.Audio325125_track_types,
                        R.array.Audio325125_track_files);

                playlistExpandable = hasAssetTracks;
                needRefresh = hasAssetTracks;
            }

            // An expansion already running shows the spinner again, or defers it until the menu
            // exists.
            if (Audio325125_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdHelper.loadAd(this, adLayout);

        // Get the screen rotation
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        // Used without a null check, so getSystemService(WINDOW_SERVICE) is relied on to return a
        // WindowManager.
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the tint from the toolbar theme; onToolbarSwatchReady
        // later passes a concrete title color.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs. The track-info dialog wraps one inflated view that
     * onPrepareDialog fills, and the progress dialog cancels the running info task when dismissed
     * by the user.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater viewInflater = LayoutInflater.from(this);

                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = viewInflater.inflate(R.layout.audio_track_info, null);

                DialogInterface.OnClickListener onOkListener =
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing the flag stops onSaveInstanceState from saving the scroll
                        // offset and marks the dialog as closed for the next recreation.
                        showingTrackInfo = false;
                    }
                };

                DialogInterface.OnCancelListener onCancelListener =
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                };

                return new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, onOkListener)
                        .setOnCancelListener(onCancelListener)
                        .create();
            }
            case DIALOG_PROGRESS_GETTING_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling aborts the running task with interrupt and forgets the item, so a
                // later showTrackInfo from that task finds the fields already cleared.
                progressDialog.setOnCancelListener(
                       new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // When no task is running, for example after showTrackInfo has cleared it,
                        // nothing extra happens here; the cancel itself still closes the dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            trackInfoItem = null;

                            removeDialog(DIALOG_PROGRESS_GETTING_INFO);
                        }
                    }
                });

                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is pinned to the action bar when enabled and removed otherwise. The refresh
     * item exists only when needRefresh is set, and a deferred refresh animation starts once it
     * exists. The base class finishes the menu through its three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        boolean usingOverflow = false;

        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // needRefresh is true only for expandable playlists, so only they show the refresh action.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // usingOverflow is passed as false to the base overload.
        return super.onCreateOptionsMenu(inflater, menu, usingOverflow);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdHelper.loadAd(this, adLayout);
    }

    /**
     * A running info task is cancelled so its result does not reach a destroyed activity through
     * the static helpers.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        // The service was already unbound in onStop; this only drops the reference.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu. Items left with result false are passed on to the base class, as
     * are unknown ids.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.stop:
            {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());

                    startService(intent);
                }

                break;
            }
            // Returns false after the change, so the base class also gets the item.
            case R.id.shuffle_mode_on:
            {
                result = false;

                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off:
            {
                result = false;

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off:
            {
                // Repeat items need a playlist; without one nothing changes and the base class
                // handles the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }

                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }

                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }

                break;
            }
            // Saves scroll and playback state first, so refreshPlaylistView can scroll back once
            // the expanded list arrives.
            case R.id.refresh:
            {
                savePlaybackState();
                expandPlaylist();

                String eventName = getAnalyticsEventName();
                String screenName = getActivityTitleForAnalytics();
                break;
            }
            // Prefers the service's now-playing text, then the activity's current item through
            // buildTrackText, then a line naming the app.
            case R.id.share:
            {
                String trackText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    // The no_track placeholder is never shared as a title.
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    // Remote items get their URI appended after a space, as buildTrackText does.
                    if (audioItem != null && audioItem.isRemote()) {
                        if (trackText.length() > 0) {
                            trackText += " ";
                        }

                        trackText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used only when the service has no track but this playlist has a current
                    // index.
                    AudioItem audioItem = playlist.getCurrentItem();

                    trackText = buildTrackText(audioItem);
                }

                // Empty text gets replaced, so the share intent always carries some text.
                if (trackText.length() == 0) {
                    trackText = getString(R.string.listening_to,
                                          AppInfo.getAppName(this, defaultColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(intent);
                break;
            }
            // Shows the no_current_track toast, whatever the playback state.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                result = false;
                break;
        }

        // Only unhandled or refused items reach the base implementation.
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Preferences are written on every pause, so scroll and track position survive the process
     * being killed.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        // Reset here after onRetainCustomNonConfigurationInstance set it for a configuration
        // change.
        retainingInstance = false;
    }

    /**
     * Fills the dialog before each show. The info dialog shows each section (heading, divider line
     * and text) only when its field is non-empty. The progress dialog starts the metadata fetch
     * that suits the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
            {
                // Skipped when the dialog is not marked as showing, leaving its views as the last
                // show left them.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView =
                            (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (titleTextView != null) {
                        // An empty or null title is replaced by the track_has_no_title string.
                        titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // The artist, album and year sections follow the same show-when-non-empty
                    // rule; the description section also restores the scroll offset.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }

                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }

                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }

                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }

                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }

                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }

                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }

                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }

                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }

                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // The saved scroll offset is restored only when a description is
                            // present, since the other sections alone are assumed short.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // Posted so scrollTo runs after the new text has been laid out;
                                // scrolling before layout would be clamped to the old content
                                // height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }

                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }

                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }
            case DIALOG_PROGRESS_GETTING_INFO:
            {
                // trackInfoItem is set by the context menu, or restored in onCreate after
                // recreation.
                AudioItem audioItem = trackInfoItem;

                if (audioItem != null) {
                    // Live streams fetch server metadata for a URL that is new according to
                    // isNewBadUrl; any other stream URL shows the item at once with empty
                    // metadata.
                    if (audioItem.source.isLive()) {
                        String streamUrl = audioItem.uri;

                        if (isNewBadUrl(streamUrl)) {
                            trackInfoItem = audioItem;

                            TrackSelectionListener serverListener =
                                    new TrackSelectionListener(this, audioItem);

                            MetadataTask streamInfoTask = new MetadataTask(serverListener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[] { streamUrl });
                        } else {
                            // Goes through showTrackInfo, which removes this progress dialog and
                            // opens the info dialog with just the item title and description.
                            showTrackInfo(audioItem, TrackMetadata.empty());
                        }
                    } else {
                        trackInfoItem = audioItem;

                        TrackInfoLoadedListener listener =
                                new TrackInfoLoadedListener(this, audioItem);

                        // Assets are read through a file descriptor; other sources are read by URI
                        // in FileInfoTask.
                        if (audioItem.isAsset()) {
                            AssetMetadataTask infoTask = new AssetMetadataTask(listener);
                            trackInfoTask = infoTask;

                            try {
                                String relativePath = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Prefixed with the playlist folder when one is set. For example,
                                // folder "music" and URI "a.mp3" give "music/a.mp3"; with no
                                // folder the URI is used as is.
                                String assetPath = ((folder != null) && !"".equals(folder)) ?
                                        folder + "/" + relativePath : relativePath;

                                infoTask.execute( new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                            } catch (IOException ioe) {
                                // The asset could not be opened, so the fetch is abandoned and a
                                // runnable is posted to show the info without metadata.
                                ioe.printStackTrace();

                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new TrackInfoShowRunnable(this, audioItem));
                                }
                            }
                        } else {
                            FileInfoTask fileInfoTask = new FileInfoTask(listener);
                            trackInfoTask = fileInfoTask;
                            fileInfoTask.execute( new String[] { audioItem.uri });
                        }
                    }
                } else if (handler != null) {
                    // Reached when no item is set, for example after a cancel; an error runnable
                    // is posted instead of a fetch.
                    handler.post(new TrackInfoErrorRunnable(this));
                }

                break;
            }
        }
    }

    /**
     * Checks the radio entries that match the stored shuffle and repeat modes each time the menu
     * opens, so they follow changes made by the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleModeMenuItem != null) {
            SubMenu subMenu = shuffleModeMenuItem.getSubMenu();

            if (subMenu != null) {
                // Only SEQUENTIAL maps to "off"; every other shuffle mode checks "on".
                int menuItemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                                  R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem tempMenuItem = subMenu.findItem(menuItemId);

                if (tempMenuItem != null) {
                    tempMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeMenuItem != null) {
            SubMenu subMenu = repeatModeMenuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId;

                // default is placed with OFF, so any unknown repeat mode checks the "off" entry.
                switch (repeatMode) {
                    default:
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem tempMenuItem = subMenu.findItem(menuItemId);

                if (tempMenuItem != null) {
                    tempMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from saveWithStoragePermission and pick the ringtone type for
     * pendingTrackIndex. Any other code goes to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty results array means the request was interrupted, so it counts as not
                // granted.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, granted or not and for any code, so a stale index cannot be
        // reused.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Coming back from the stopped state, an expandable playlist is refreshed from the manager's
     * last status: EXPANDED expands again and SAVED reloads the file with a 24-hour max age. Other
     * statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus playlistStatus =
                    Audio325125_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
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

    /**
     * Marks a configuration change in progress; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info dialog state and the UI flags so onCreate can restore them.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only while a fetch is running; its presence on restore forces a fresh playlist
        // load.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The live scroll offset is read only while the dialog is showing; otherwise the key is
        // absent and onCreate reads 0.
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
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service and registers the three local receivers. Each one is created only
     * when its field is null, so an unbalanced second onStart does not register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read from the podcast preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding blocks a second bindService while a bind is pending; onStop clears both
        // flags when it unbinds.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.evnelia.moba.ml.yuassana.audio.action.START", null,
                    this, AudioService.class);

            intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Playback broadcasts are only acted on while the service holds this playlist;
        // AudioServiceReceiver checks that first.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED");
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
            IntentFilter intentFilter = new IntentFilter(
                    "com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.evnelia.moba.ml.yuassana.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.evnelia.moba.ml.yuassana.Audio325125.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.evnelia.moba.ml.yuassana.Audio325125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.evnelia.moba.ml.yuassana.Audio325125.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.evnelia.moba.ml.yuassana.Audio325125.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.evnelia.moba.ml.yuassana.Audio325125.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Runs with whatever service reference is held, possibly from before the stop;
        // onServiceConnected refreshes again when the bind completes.
        refreshPlayerControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds, unregisters all receivers and drops cached views so that onStart starts
     * clean.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is busy, so this save does not overlap an expansion that will
        // write the file itself.
        if (playlistExpandable && !Audio325125_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling also ends the doInBackground loop early, since it checks isCancelled on each
        // item.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Also unbinds when a bind is still pending, since the bind request has already been made.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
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

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);

            playlistManagerReceiver = null;
        }

        // The blink must stop here because the time view reference may be looked up again in
        // onStart.
        stopBlinking();
        titleView = null;
        seekBar = null;

        // Also clears refreshAnimating, so a deferred spinner does not start by itself on the next
        // menu build.
        stopRefreshAnimation();
    }

    /**
     * A swatch of -1 means no color, so the control bar keeps its background; the tint is still
     * applied from the title text color.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int titleTextColor) {
        if (color != -1) {
            toolbarColor = color;

            LinearLayout musicControlsLayout =
                    (LinearLayout)findViewById(R.id.music_controls);

            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        // The title text color becomes activeTint, or the toolbar theme decides when it is -1.
        applyThemeColors(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * The base class calls this to set the layout, so audio_main must contain the recycler, stubs
     * and ad views looked up in onCreate.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    /*
     * Constants
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the managed dialog API used with showDialog, removeDialog, onCreateDialog and
     * onPrepareDialog.
     */
    private static final int DIALOG_PROGRESS_GETTING_INFO  = 3;

    /**
     * Distinct from the storage-permission codes 1 to 3, so onActivityResult and
     * onRequestPermissionsResult cannot confuse them.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

    /**
     * The repeat and shuffle keys live in the named preference store. The shuffle key's string
     * differs from its constant name; changing either string would orphan values already stored.
     */
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String KEY_SHUFFLE_MODE = "PLAYLIST_MODE";
    /**
     * These three keys live in the activity's own preferences, written by savePlaybackState.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";

    /*
     * Member variables
     */
    private Playlist playlist = null;

    /**
     * Protected so nested classes such as CacheSyncTask can reach the list through an activity
     * reference.
     */
    protected RecyclerView recyclerView = null;
    protected LinearLayoutManager layoutManager = null;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance = false;
    /**
     * When set, the first track plays after a playlist arrives or the service connects; onCreate
     * starts it as false.
     */
    private boolean refreshPending = false;
    /**
     * A deferred spinner request that onCreateOptionsMenu carries out once the refresh item
     * exists.
     */
    private boolean refreshAnimating = false;
    /**
     * Whether the options menu keeps the refresh action; it is set for expandable playlists only.
     */
    private boolean needRefresh = false;
    /**
     * Set when the resource arrays describe an expandable playlist; it enables save on stop and
     * refresh on restart.
     */
    private boolean playlistExpandable = false;
    /**
     * Package-private so code outside this class in the package can read it. Set while the info
     * dialog is open and cleared by its OK and cancel listeners.
     */
    boolean showingTrackInfo = false;

    /**
     * Cached views, looked up lazily. onStop clears the seek bar and title references.
     */
    private SeekBar seekBar = null;
    private TextView titleView = null;
    private TextView currentTimeView = null;
    private TextView totalTimeView = null;

    private View trackInfoView = null;

    private MenuItem refreshMenuItem = null;

    /**
     * -1 means not yet resolved; onCreate fills it with the accent color.
     */
    int defaultColor = -1;
    /**
     * The permission flow state: the request code (1 to 3) and the track index, with -1 for none.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Track index from the launch intent, or -1. It is consumed once by refreshPlaylistView or
     * onServiceConnected.
     */
    private int autoPlayTrack = -1;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession pendingTask = null;

    /**
     * Local broadcasts stay inside this app's process, so the receivers get only in-app events.
     */
    private LocalBroadcastManager broadcastManager = null;
    private AudioServiceReceiver audioServiceReceiver = null;
    private SetRingtoneReceiver setRingtoneReceiver = null;
    private PlaylistManagerReceiver playlistManagerReceiver = null;

    /**
     * Refreshed from preferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask = null;

    /**
     * Set by playerConnection and cleared only in onDestroy, so it may outlive an unbind.
     */
    private AudioService audioService = null;

    private ImageButton playButton = null;
    private ImageButton pauseButton = null;

    private Toast toast = null;

    private String statusText;
    /**
     * ARGB tint used until applyThemeColors resolves one from the theme or swatch.
     */
    private int activeTint = 0xDFFFFFFF;

    /**
     * Bind lifecycle flags: binding is set when bindService is called, bound when the connection
     * arrives, and both are cleared in onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Feature switches for the context and options menus; onContextItemSelected checks them again
     * before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Set by cacheConnection when the cache service connects; null until then, and callers fall
     * back to intents.
     */
    private AudioCacheService audioCacheService = null;
    /**
     * Derived from activeTint in applyThemeColors and used for inactive indicator states.
     */
    private int inactiveTint = 0xDFFFFFFF;

    /**
     * A Surface rotation value taken in onCreate, or -1 before that.
     */
    private int displayRotation = -1;

    /**
     * Package-private so the static helpers can clear it. Cancelled by the progress dialog's
     * cancel listener and in onDestroy.
     */
    TrackInfoTask trackInfoTask = null;

    /**
     * The item whose info is being fetched; saved as a Parcelable across recreation.
     */
    AudioItem trackInfoItem = null;

    /**
     * Scroll offset of the info dialog, saved in onSaveInstanceState and applied in
     * onPrepareDialog.
     */
    int trackInfoScrollY = 0;

    /**
     * Volatile so a write made on one thread is seen by readers on other threads. isNewBadUrl
     * compares against it.
     */
    volatile String lastBadUrl;
    /**
     * The text shown in the info dialog, set by showTrackInfo and saved across recreation.
     */
    String trackInfoTitle = null;
    String trackInfoAlbum = null;
    String trackInfoArtist = null;
    String trackInfoYear = null;
    String trackInfoShoutcast = null;
    String trackInfoDescription = null;

    /**
     * Phase of the blink; each blinker tick shows or hides the time label and flips this.
     */
    private boolean blinkVisible = false;

    /**
     * Tracks the cache connection; set on connect and cleared on disconnect.
     */
    private boolean cacheServiceBound = false;


    /**
     * Off the UI thread, it walks this activity's playlist and brings the cache service's records
     * in line with the files on storage and, when bound, with the player's current track. It
     * returns true when anything changed, and onPostExecute then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Starts null and must be assigned before execute, since doInBackground dereferences it at
         * once.
         */
        Audio325125 activity = null;

        @Override
        protected Boolean doInBackground(Object... params) {
            Playlist playlist = activity.playlist;
            boolean syncTaskResult = false;

            // Without a cache service no records are touched and the result stays false.
            if (playlist != null && activity.audioCacheService != null)  {
                // The two network policy flags are read once per run, so a setting changed mid-run
                // applies from the next run.
                boolean cacheOverMobileNetwork = NetworkUtils.isCacheAllowed();
                boolean downloadOverMobileNetwork = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null) {
                    // Current-track logic applies only when the service holds this list; otherwise
                    // each item is compared against AudioItem.empty().
                    boolean isCurrentList = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    AudioItem currentItem = (isCurrentList) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // The loop checks isCancelled before each item, so a cancel from onStop ends
                    // it between items.
                    for (int i = 0, n = activity.playlist.size(); (i < n) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            boolean isCurrentTrack = item.matches(currentItem);

                            // Only items for which the cache service has a ready record are
                            // reconciled.
                            if (activity.audioCacheService.isItemReady(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                boolean syncItem = false;

                                // Items marked cached lose the flag when caching is off or
                                // the file is missing. Downloaded items gain the flag if their
                                // file exists, and otherwise drop back to NONE.
                                if (cacheItem.cached) {
                                    if (!(cacheOverMobileNetwork && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);

                                        syncItem = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheOverMobileNetwork && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }

                                    syncItem = true;
                                }

                                // Read after the flag changes above, as the state held in the
                                // cacheItem object.
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued items start downloading only when mobile downloads are
                                // allowed and the item is downloadable and not live; starting a
                                // download does not count as a change.
                                if (downloadOverMobileNetwork && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && (!isCurrentList || !isCurrentTrack)) {
                                    // A playing or streaming mark left on any item other than the
                                    // current track of the service's list is reset to STOPPED.
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);

                                    syncItem = true;
                                }

                                // One changed item is enough to make the run report true.
                                if (syncItem) {
                                    syncTaskResult = true;
                                }
                            }

                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other state the item is
                            // skipped without counting a change.
                            if (isCurrentList && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }

                                syncTaskResult = true;
                            }
                        }
                    }
                } else {
                    // With no service bound only the cached flags are reconciled, with no playback
                    // states. Here syncItem starts true and is turned off when nothing changed.
                    for (int i = 0, n = activity.playlist.size(); (i < n) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.isItemReady(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                boolean syncItem = true;

                                // A cached item stays unchanged only when caching is allowed and
                                // its file exists; otherwise its flag is cleared.
                                if (cacheItem.cached) {
                                    if (cacheOverMobileNetwork && activity.cachedFileExists(cacheItem.fileName)) {
                                        syncItem = false;
                                    } else {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheOverMobileNetwork && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    syncItem = false;
                                }

                                if (syncItem) {
                                    syncTaskResult = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            // Boxed because the task is a raw AsyncTask typed on Object.
            return new Boolean(syncTaskResult);
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Object result) {
            // Holds the changed flag returned by doInBackground.
            Boolean isCurrentList = (Boolean)result;

            // Rows are redrawn only when the run finished uncancelled and changed something.
            if (!isCancelled() && isCurrentList) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter =
                            activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }


    /**
     * Each tick flips the time label between visible and invisible, so it blinks while playback is
     * paused. It is started on the Paused state and stopped by stopBlinking.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Needs the cached currentTimeView; before lookup the tick does nothing and
                // blinkVisible does not flip.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });


    /**
     * Matches the two SetRingtoneService actions and takes no further action on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent resultData) {
            String action = resultData.getAction();

            if ("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.evnelia.moba.ml.yuassana.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Takes playlists from the manager. LOADED and EXPANDED adopt the manager's current playlist
     * with the stored modes, sync it with the service and refresh the UI. NOT_LOADED starts an
     * expansion, and ERROR with the ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent resultData) {
            String action = resultData.getAction();

            if ("com.evnelia.moba.ml.yuassana.Audio325125.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist is replaced, so it compares the old list with the
                // service's. A service with no playlist counts as same.
                boolean sameAsCurrent = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The list prepared by the manager, registered earlier by expandPlaylist or
                // savePlaylist.
                Playlist pendingPlaylist = Audio325125_PlaylistManager.getCurrentPlaylist();

                if (pendingPlaylist != null) {
                    playlist = pendingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Gives the service the new list while keeping its current track position.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    Playlist.ShuffleMode shuffleModePreference = getShuffleMode();

                    updateShuffleIndicator(shuffleModePreference);


                    Playlist.RepeatMode repeatModePreference = getRepeatMode();

                    updateRepeatIndicator(repeatModePreference);


                    // The loaded list is written back at once with its new modes.
                    savePlaylist();

                    // When the service was playing the old copy of this list, or had none, it now
                    // points at the new object.
                    if (sameAsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerControls();

                    // A session already paused on this list resumes blinking on the fresh views.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.evnelia.moba.ml.yuassana.Audio325125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A missing or unreadable saved file falls back to rebuilding from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.evnelia.moba.ml.yuassana.Audio325125.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean sameAsCurrent = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();


                // The expanded list is adopted the same way as a loaded one, but savePlaylist is
                // not called because the manager was asked to save after expanding.
                Playlist pendingPlaylist = Audio325125_PlaylistManager.getCurrentPlaylist();

                if (pendingPlaylist != null) {
                    playlist = pendingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    Playlist.ShuffleMode shuffleModePreference = getShuffleMode();

                    updateShuffleIndicator(shuffleModePreference);


                    Playlist.RepeatMode repeatModePreference = getRepeatMode();

                    updateRepeatIndicator(repeatModePreference);

                    if (sameAsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stops the spinner even when no list came back.
                stopRefreshAnimation();
            } else if ("com.evnelia.moba.ml.yuassana.Audio325125.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.evnelia.moba.ml.yuassana.Audio325125.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status extra holds a PlaylistStatus name; valueOf throws for any unknown
                // name.
                String status =
                        resultData.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // Only ERROR_EXPANDING changes the UI; save and load errors are ignored.
                    PlaylistStatus state = PlaylistStatus.valueOf(status);

                    switch (state) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Registered nowhere in this class and handles nothing.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent resultData) {
        }
    }

    /**
     * Follows the player's broadcasts. All of them are ignored unless the service holds this
     * activity's playlist; state changes update the controls and redraw the rows, position updates
     * move the seek bar, and text and error updates replace the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent resultData) {
            String action = resultData.getAction();

            // Also applies to now-playing text and errors, so another list's playback never
            // changes this screen.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            // The state extra is an AudioService.PlaybackState name turned back into the enum.
            if ("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED".equals(action)) {
                String state = resultData.getStringExtra("com.evnelia.moba.ml.yuassana.extra.STATE");
                resultData.getIntExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);

                // Preparing shows the title and the pause button and resets the progress; Stopped
                // resets and blanks a real title; Playing refreshes everything; Paused shows play
                // and starts the blink.
                switch (AudioService.PlaybackState.valueOf(state)) {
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
                    // A no_track title is kept; any other title is blanked.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // refreshPlayerControls also starts the one-second progress ticks.
                    case Playing:
                        refreshPlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // The pause button is hidden and the time label blinks until the next state
                    // change.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows so they match the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            // The seek position extra defaults to 0 when missing.
            if ("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = resultData.getIntExtra(
                            "com.evnelia.moba.ml.yuassana.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

                return;
            }

            // A missing or empty text becomes no_track. While stopped with a real title shown,
            // incoming text is blanked so the stopped screen stays empty.
            if ("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = resultData.getStringExtra(
                        "com.evnelia.moba.ml.yuassana.extra.NOW_PLAYING_TEXT");

                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }

                setTrackTitle(nowPlayingText);
                return;
            }

            // Only ERROR updates the title, with its message when present; TRACK_CHANGED and any
            // other action are ignored here.
            if (!"com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED".equals(action) &&
                    "com.evnelia.moba.ml.yuassana.broadcast.ERROR".equals(action)) {
                String errorMessage = resultData.getStringExtra(
                        "com.evnelia.moba.ml.yuassana.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }


    /**
     * Moves the seek bar and current-time label from the service's position once a second. It
     * reschedules itself only while the service reports playing, and refreshPlayerControls starts
     * a new chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int currentPosition = audioService.getPosition();

                // -1 means unknown and shows "0:00".
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);

                    String positionText = TimeFormatter.format(currentPosition);

                    setCurrentTimeText(positionText);
                } else {
                    seekBar.setProgress(currentPosition);

                    String positionText = "0:00";

                    setCurrentTimeText(positionText);
                }

                // Ticks stop once the service stops playing; the next refreshPlayerControls call
                // starts them again.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };


    /**
     * Group ids used by the context menu; the literal codes 1, 2 and 3 that onContextItemSelected
     * passes on as permission request codes share these values.
     */
    final int MENU_CATEGORY_RINGTONE = 1;
    final int MENU_CATEGORY_NOTIFICATION_SOUND = 2;
    final int MENU_CATEGORY_ALARM_SOUND = 3;
    final int MENU_CATEGORY_SHARE = 4;
    final int MENU_CATEGORY_TRACK_INFO = 6;

    /**
     * Cached-playback categories; onContextItemSelected handles any menu entry that carries these
     * group ids.
     */
    final int MENU_CATEGORY_PLAY_AFTER_DOWNLOAD = 11;
    final int MENU_CATEGORY_DOWNLOAD_FOR_OFFLINE = 12;
    final int MENU_CATEGORY_CANCEL_DOWNLOAD = 13;
    final int MENU_CATEGORY_PLAY = 14;
    final int MENU_CATEGORY_PLAY_NOW = 15;
    final int MENU_CATEGORY_PAUSE = 16;
    final int MENU_CATEGORY_STOP = 17;
    final int MENU_CATEGORY_RESET_OFFLINE_PLAYBACK = 18;
    final int MENU_CATEGORY_REMOVE_FROM_OFFLINE_CACHE = 19;


    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * UI thread even when showTrackInfo is called from another thread.
     */
    private final Handler handler = new Handler();


    /**
     * When the service connects, its reference is taken, the controls are refreshed, and the lists
     * are reconciled. If the service holds a non-empty list equal to this one, the activity adopts
     * the service's object; if it holds none, it gets this one. A pending auto-play or refresh
     * then starts, and both indicators are updated.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            // The service comes from the binder's serviceRef; it may be null, which the checks
            // below allow for.
            audioService = (AudioService)(binder.serviceRef.get());

            // serviceBinding is left set here; onStop clears both flags.
            serviceBound = true;

            refreshPlayerControls();

            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Reconciliation and auto-play need both a playlist and the service. When the playlist
            // arrives later, PlaylistManagerReceiver does the sync instead.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();

                if (serviceList != null && serviceList.size() != 0) {
                    // The service's own object replaces the activity list, so both edit one
                    // playlist and the adapter is switched to it.
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        RecyclerView.Adapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                        if (adapter != null) {
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;

                            playlistAdapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // An empty or missing service list gets this activity's playlist, with
                    // auto-play off.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Pending work consumes itself: autoPlayTrack resets to -1 and refreshPending to
                // false after starting playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Both indicators are redrawn from the stored modes, since applyThemeColors may have
            // reset their tints.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            updateShuffleIndicator(shuffleMode);

            Playlist.RepeatMode repeatMode = getRepeatMode();

            updateRepeatIndicator(repeatMode);
        }

        // Only the bound flag is cleared; the service reference stays until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connects the cache service: the reference is taken from the binder, then the shared cache
     * file is switched and this activity's cache file loaded.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            audioCacheService = (AudioCacheService)(binder.serviceRef.get());

            cacheServiceBound = true;

            // switchFile runs before loadCache, so the activity-specific data is loaded after the
            // shared cache file is selected.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadCache("Audio325125_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;

            pendingTask = null;
        }
    };
}
