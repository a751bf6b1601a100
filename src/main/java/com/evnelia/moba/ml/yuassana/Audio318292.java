/*
 * Shows one fixed playlist of audio tracks with play, pause, skip, seek, shuffle and repeat
 * controls, and lets a track be shared, downloaded into the cache, inspected in a track-info
 * dialog or set as a ringtone, notification or alarm sound. Playback runs in AudioService, which
 * is bound in onStart and unbound in onStop. The activity pushes its Playlist to the service and
 * mirrors the service's state through local broadcasts handled by AudioServiceReceiver. The
 * playlist is either built directly from resource arrays or loaded and expanded by
 * Audio318292_PlaylistManager, whose results arrive through PlaylistManagerReceiver. Shuffle and
 * repeat modes persist in named shared preferences, list position in the activity's own
 * preferences, and track-info dialog state in the saved instance bundle.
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

public class Audio318292 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean sEnabled = true;
    /**
     * Shared by every instance of the activity; isParentReachable asks it about the "material"
     * key.
     */
    private static AndromoActivity.ActivityHelper sHelper = new AndromoActivity.ActivityHelper();
    /**
     * Last toolbar swatch color from onToolbarSwatchReady, applied as the background of the music
     * controls bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTitleText, kept even when the title view is missing. Several paths
     * compare it with the no_track string to decide whether the title may be overwritten, and it
     * survives recreation through the "StatusText" bundle key.
     */
    private String statusText;
    /**
     * Player service taken from the binder in onServiceConnected. It is null until the first
     * connection and is cleared in onDestroy, so callers test it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Cache service taken from the binder in cacheConnection. When it is null, the context menu
     * download and delete actions fall back to starting AudioCacheService with an intent instead
     * of calling it directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private AudioCacheSyncTask cacheSyncTask;
    /**
     * Root view of the track-info dialog, inflated by onCreateDialog(2) and filled by
     * onPrepareDialog(2). onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info description, restored after layout by
     * onPrepareDialog and saved under "TrackInfoScrollY".
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched for the progress dialog (id 3). It is saved in the
     * bundle, and a non-null value on recreation marks the info as still pending, which forces a
     * fresh playlist load in onCreate.
     */
    AudioItem pendingItem;
    /**
     * Background task fetching track info. Cancelling the progress dialog or destroying the
     * activity cancels it.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the last stream whose metadata page could not be read, compared by isNewBadHtml. It
     * is declared volatile, so every thread reads its latest write.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays need expansion by the playlist manager. It decides whether
     * onCreate asks the manager for a load, whether onRestart reloads and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts as soon as both the playlist and the service are available.
     * onCreate sets it false, and each consumer clears it after one use.
     */
    private boolean autoPlayPending;
    /**
     * Set true while the framework retains a non-configuration instance, and reset in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu. It is null before the menu is built and whenever
     * needRefreshAction is false, which is why startRefreshAnimation may have to defer.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh animation was requested before refreshMenuItem existed.
     * onCreateOptionsMenu starts the animation once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is true only for an expandable playlist.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is on screen. Its OK and cancel handlers clear it, and
     * onCreate restores it.
     */
    boolean showingTrackInfo;
    /**
     * This activity's playlist. When the service already holds an equal playlist, this field is
     * replaced by the service's own instance, so both then share one object.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheSession pendingConnection;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate resolves it through AppInfo.getAccentColor; it is later passed to
     * AppInfo.getAppName for share text.
     */
    int appTheme = -1;
    /**
     * Context menu request code (1 to 3) waiting on a permission step, or -1 when nothing is
     * pending. pendingRequestArg holds the playlist index that goes with it.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the visible one instead of queuing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Tint for play controls and time labels. applyThemeColors overwrites it from the theme or the
     * toolbar swatch.
     */
    private int defaultTint = 0xDFFFFFFF;
    /**
     * Tint derived from defaultTint through the toolbar theme and used for the shuffle and repeat
     * indicators. The indicator methods pick between the two tints to show a mode.
     */
    private int activeTint = 0xDFFFFFFF;
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called, so onStart does not bind a second time before the connection
     * callback arrives. onStop unbinds when either flag is set and then clears both.
     */
    private boolean bindRequested = false;
    /**
     * Each of these four flags both adds its context menu entry and enables the matching handler
     * in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Current phase of the blink: true while the elapsed-time label is hidden.
     */
    private boolean currentTimeHidden = false;
    /**
     * Bound to the thread that creates the activity, so work posted to it from task callbacks runs
     * on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is
     * consumed once, either by the service connection or by refreshTrackList.
     */
    private int autoPlayTrack = -1;

    /**
     * Binds the activity to the player service. On connect it reconciles the two playlists, then
     * runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Unwraps the service from the binder's serviceRef. The result is tested for null
            // below before use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Refreshes the seek bar, title and buttons before playlist reconciliation, using
            // whatever playlist the service held at connect time.
            updatePlayerUi();
            // A service already paused on this playlist makes the elapsed time blink at once, as
            // it would after a Paused broadcast.
            if(audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                startBlink();
            if(playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service holding a non-empty playlist is left playing it unless that playlist
                // is the same as ours. When it is the same, the activity adopts the service's
                // instance so both see one current index and playback state.
                if(servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if(playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if(adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else
                {
                    // A service with no playlist or an empty one receives ours, with the start
                    // index reset and auto-play off, so connecting alone does not start playback.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit track from the launching intent takes priority over the generic
                // auto-play of track 0. Both are cleared, so a reconnect does not replay.
                if(autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else
                if(autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Unwraps the cache service from the binder, then points it at its data file and loads
            // this activity's cache file, in that order.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.loadCache("Audio318292_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // The disconnect also drops any pending cache session.
            pendingConnection = null;
        }
    };

    // Toggles the elapsed time label on and off while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if(currentTimeView != null)
            {
                if(currentTimeHidden)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                currentTimeHidden = !currentTimeHidden;
            }
        }
    });

    /**
     * Mirrors the service position into the seek bar and time label once a second. Each run
     * reposts itself only while the service reports playing, so the chain ends on the first run
     * after playback stops.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if(audioService != null && seekBar != null)
            {
                int position = audioService.getPosition();
                // A position of -1 means the service has none. SeekBar clamps the -1 to its
                // minimum, and the label shows 0:00.
                if(position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if(audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Builds the "listening to" sentence for sharing a track. A titled item gets its non-empty
     * album, artist and year in parentheses, a remote item also gets its uri, and an untitled item
     * falls back to its uri alone. A null item formats the resource string with an empty text.
     */
    private String describeTrack(AudioItem audioitem)
    {
        String text = "";
        if(audioitem != null)
        {
            String title = audioitem.title;
            if(title != null && title.length() > 0)
            {
                String album = audioitem.album;
                String artist = audioitem.artist;
                String year = audioitem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parenthesised details join with ", " in album, artist, year order. Worked cases:
                // album "A", artist "B", no year gives "Song (A, B)"; only year "1999" gives "Song
                // (1999)"; artist "B" and year "1999" give "Song (B, 1999)".
                if(hasAlbum || hasArtist || hasYear)
                {
                    String details = title + " (";
                    if(hasAlbum)
                    {
                        String withAlbum = details + album;
                        details = hasArtist ? withAlbum + ", " + artist : withAlbum;
                        if(hasYear)
                            details = details + ", " + year;
                    } else
                    if(!hasArtist)
                    {
                        if(hasYear)
                            details = details + year;
                    } else
                    {
                        details = details + artist;
                        if(hasYear)
                            details = details + ", " + year;
                    }
                    title = details + ")";
                }
                // The inner length check never differs here, since the title is non-empty in this branch.
                // A space always separates title and uri.
                text = audioitem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioitem.uri : title;
            } else
            {
                // With no title, only a non-empty uri is used; otherwise text stays "" and the
                // format string gets an empty argument.
                String uri = audioitem.uri;
                if(uri != null && uri.length() > 0)
                    text = audioitem.uri;
            }
        }
        // Every path formats through R.string.listening_to, so the result carries that resource's
        // surrounding text even when the track text is empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * Sets the track as a ringtone, notification or alarm sound once storage permission is held.
     * Request codes 1, 2 and 3 map to RingtoneManager types 1, 2 and 4. Both values are kept in
     * pendingRequestCode and pendingRequestArg so a later permission callback can finish the job.
     * Every path that ends the request resets both fields to -1.
     */
    private void requestStorageAndSet(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingRequestArg = trackIndex;
        // Any result other than PERMISSION_GRANTED routes through the runtime permission flow.
        // requestCode goes with the request, so onRequestPermissionsResult must keep handling
        // codes 1 to 3.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale dialog comes first when the platform says the user should be told why.
            // The permission request itself starts only from the positive button.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialoginterface, int which)
                    {
                        // Only the positive button keeps the pending request alive for the permission
                        // result.
                        switch(which)
                        {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                            return;

                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio318292.this, new String[] {
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                            }, pendingRequestCode);
                            return;

                        default:
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                            return;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialoginterface)
                    {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
                return;
            }
            // No rationale needed: ask the system directly. onRequestPermissionsResult then reads
            // the track index from pendingRequestArg.
            ActivityCompat.requestPermissions(this, new String[] {
                "android.permission.WRITE_EXTERNAL_STORAGE"
            }, requestCode);
            return;
        }
        // Permission is already held, so the sound is set immediately. An unknown request code
        // does nothing, but the pending fields are still reset below.
        switch(requestCode)
        {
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
        pendingRequestArg = -1;
    }

    /**
     * maxAgeMillis is the maximum age in milliseconds of the saved playlist file to accept. 0 forces a
     * reload, and 86400000 allows up to one day.
     */
    private void requestPlaylistLoad(long maxAgeMillis)
    {
        // Asks the playlist manager service to load the saved JSON playlist. The result returns
        // asynchronously as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
        // PlaylistManagerReceiver.
        Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio318292.PlaylistManager.action.LOAD", null, this, Audio318292_PlaylistManager.class);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", "Audio318292_playlist.json");
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the fields shown by the track-info dialog. Artist, album and year are always reset to
     * "", so onPrepareDialog hides those sections, and only title, stream details and description
     * can appear.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata)
    {
        String shoutcast;
        // Metadata equal by reference to TrackMetadata.empty() counts as none. With a stream title
        // "Live", an item titled "Radio" shows "Radio", a blank line, then "Live".
        if(metadata != null && metadata != TrackMetadata.empty())
        {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getStreamTitle().length() > 0 ? item.title + separator + separator + metadata.getStreamTitle() : item.title;
            // Five lines: online status, current and unique listeners, peak listeners, max
            // listeners and bitrate, each from its own format string and joined by the platform
            // line separator.
            shoutcast = new StringBuilder()
                    .append(getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
        } else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * These static wrappers take an instance and reach its private or package state, so code
     * outside the instance can trigger the dialog or reset fields. Each reset returns the value it
     * stored.
     */
    static void showTrackInfo(Audio318292 audio, AudioItem item, TrackMetadata metadata)
    {
        audio.showTrackInfo(item, metadata);
    }

    static int resetTrackInfoScrollY(Audio318292 audio)
    {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingItem(Audio318292 audio)
    {
        audio.pendingItem = null;
        return null;
    }

    static TrackInfoTask clearInfoTask(Audio318292 audio)
    {
        audio.infoTask = null;
        return null;
    }

    /**
     * Clears the fetch state at once, then posts the dialog swap to the handler. Code running off
     * the UI thread can therefore call this, and the progress dialog is removed before the info
     * dialog is filled and shown.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        infoTask = null;
        pendingItem = null;
        if(handler != null)
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // removeDialog(3) discards the progress dialog instead of only hiding it. The
                    // next info request then builds a new one through onCreateDialog.
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
    }

    /**
     * Shows the shuffle mode through tint. SEQUENTIAL sets the shuffle icon with activeTint, and
     * SHUFFLE keeps the current icon with defaultTint, so "on" uses the same tint as the play
     * controls.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shufflemode)
    {
        ImageButton imagebutton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(imagebutton != null)
        {
            int color;
            switch(shufflemode)
            {
            case SEQUENTIAL:
                imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = activeTint;
                break;

            case SHUFFLE:
                color = defaultTint;
                break;

            default:
                imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imagebutton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                return;
            }
            imagebutton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both the local and the service playlist, redraws the indicator,
     * persists the mode and optionally toasts. Menu callers pass a null message, so they get no
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shufflemode, String message)
    {
        if(playlist != null)
        {
            playlist.shuffleMode = shufflemode;
            if(shufflemode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist;
        if(audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if(servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shufflemode;
            // The service playlist is shuffled only when its order differs from the local one or
            // there is no local one. When both fields hold the same adopted instance, its order is
            // already shuffled above, and a second shuffle would reorder it again.
            if(shufflemode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(shufflemode);
        SharedPreferences sharedpreferences = getPrefs();
        if(sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                // Stored by enum name and read back with valueOf in getShuffleMode, so renaming a
                // ShuffleMode constant would make the stored value fail to parse.
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Shows the repeat mode through icon and tint. OFF uses the plain repeat icon with activeTint,
     * ONE_TRACK the repeat-one icon with defaultTint, and ALL_TRACKS the plain icon with
     * defaultTint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatmode)
    {
        ImageView imageview = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageview != null)
        {
            int color;
            switch(repeatmode)
            {
            case OFF:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = activeTint;
                break;

            case ONE_TRACK:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = defaultTint;
                break;

            case ALL_TRACKS:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageview.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = defaultTint;
                break;

            default:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageview.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                return;
            }
            imageview.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is updated before the local playlist and the indicator, so playback picks up the
     * new mode even when the activity holds a different playlist instance.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String message)
    {
        if(audioService != null)
            audioService.setRepeatMode(repeatmode);
        if(playlist != null)
            playlist.repeatMode = repeatmode;
        updateRepeatIndicator(repeatmode);
        SharedPreferences sharedpreferences = getPrefs();
        if(sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                // Stored by enum name; getRepeatMode parses it with valueOf.
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Both buttons share one click listener, so each listener passed here must switch on the
     * button id. The cancel listener covers the back key and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    /**
     * Shows pause instead of play only when playing and the service holds this activity's
     * playlist. Buttons are found lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isPlayingThisPlaylist();
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            if(showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            if(showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    /**
     * False without a cache service or with an empty path. Otherwise the cache service maps the
     * stored file name to a full path, and the file's existence decides.
     */
    private boolean isCachedFileAvailable(String path)
    {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getItemPath(path)).exists();
    }

    /**
     * True when uri differs from the last uri whose stream page failed. A null uri never counts as
     * new.
     */
    private boolean isNewBadHtml(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Needed when the app cannot modify system settings. The positive button opens the system
     * write-settings screen for this package with request code 50, and onActivityResult then
     * continues with the storage permission step.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingRequestArg = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialoginterface, int which)
            {
                switch(which)
                {
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                    return;

                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.evnelia.moba.ml.yuassana"));
                    startActivityForResult(intent, 50);
                    return;

                default:
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                    return;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialoginterface)
            {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        });
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist loaded)
    {
        if(audioService != null && loaded != null)
        {
            Playlist current = audioService.getPlaylist();
            if(current != null)
            {
                // Past this call, an index is reconciled only when the service holds some other
                // playlist than this activity's field.
                Playlist.checkState();
                // A service playing an unrelated playlist is left alone: the method returns before
                // handing over the loaded one.
                if(!current.matches(playlist))
                {
                    if(!current.isSameAs(loaded))
                        return;
                    // The service's current index is kept when the loaded list has the same item
                    // there. Otherwise the service's current item is looked up by identity, then
                    // by uri. For example, if the service is on index 3 and the reload moved that
                    // track to 5, areSame fails and indexOf yields 5.
                    int index = current.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(loaded.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem audioitem = audioService.getCurrentItem();
                        if(audioitem != null)
                        {
                            index = loaded.indexOf(audioitem);
                            if(index == -1)
                                index = loaded.indexOfUri(audioitem.uri);
                        } else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1, or one beyond the loaded list, leaves the loaded playlist's
                    // own current index unchanged.
                    if(loaded.isValidIndex(index))
                        loaded.setCurrentIndex(index);
                }
                // Copying the playback state keeps the list rows drawing the service's state after
                // the swap.
                loaded.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loaded);
            audioService.startIndex = 0;
        }
    }

    /**
     * Ignores null or empty text. The reused Toast is created lazily with an empty text that is
     * replaced before each show.
     */
    private void showToast(String text)
    {
        if(text != null && text.length() > 0)
        {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * color is a toolbar text color, or -1 to take it from the toolbar theme. activeTint is derived
     * from defaultTint through the theme and colors shuffle and repeat. defaultTint colors the
     * play controls and time labels. If the theme attribute is missing, the initial 0xDFFFFFFF
     * stays.
     */
    private void applyThemeColors(int color)
    {
        if(color == -1)
        {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(themeRes != 0)
            {
                // The text color of the toolbar theme becomes the default tint. When the theme
                // attribute is missing, color stays -1 but is not stored.
                color = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, themeRes));
                defaultTint = color;
            }
        } else
        {
            defaultTint = color;
        }
        activeTint = defaultTint;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        // With a toolbar theme, activeTint becomes that theme's secondary color, with defaultTint
        // as the fallback; without one, the two tints are equal.
        if(toolbarTheme != 0)
            activeTint = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarTheme), defaultTint);
        ImageView playView = (ImageView)findViewById(R.id.play);
        if(playView != null)
            playView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if(pauseView != null)
            pauseView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if(trackTitle != null)
            trackTitle.setTextColor(defaultTint);
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if(timeCurrent != null)
            timeCurrent.setTextColor(defaultTint);
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if(prevView != null)
            prevView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if(nextView != null)
            nextView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffleView != null)
            shuffleView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatView != null)
            repeatView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if(timeTotal != null)
            timeTotal.setTextColor(defaultTint);
    }

    /**
     * ringtoneType is 1, 2 or 4 and trackIndex a playlist index. Setting a sound needs mounted
     * external storage, a valid index and a non-live source. A ringtone additionally needs
     * telephony. Each failure shows a long toast and starts nothing.
     */
    private void startRingtoneService(int trackIndex, int ringtoneType)
    {
        // Checks run in this order: mounted storage, a playlist, a valid index, a non-live source,
        // then telephony for ringtones only. The first failure picks the toast.
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if(playlist != null)
            {
                AudioItem audioitem;
                if(playlist.isValidIndex(trackIndex))
                    audioitem = playlist.getItem(trackIndex);
                else
                    audioitem = null;
                if(audioitem != null)
                {
                    if(audioitem.source.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_ITEM", audioitem);
                    // The playlist folder is passed along so the service can locate the track's
                    // file.
                    intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String text)
    {
        if(totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Selects track index locally, then asks the service to play it. The playlist is pushed first
     * because the play intent carries only the index. Nothing is sent when the adapter has no item
     * at index or the service is not connected.
     */
    private void playTrack(int index)
    {
        if(playlist != null)
            playlist.setCurrentIndex(index);
        // The adapter, not the playlist, decides whether the index holds an item. A click on a row
        // the adapter cannot resolve sends nothing, though the local current index has already
        // moved.
        PlaylistAdapter playlistadapter = (PlaylistAdapter)trackList.getAdapter();
        if((playlistadapter != null ? (AudioItem)playlistadapter.getItem(index) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            // The play intent targets the service's own class and play action and carries only the
            // index. The playlist was set on the service directly just before it.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes updatePlayerUi look it up again and, through
            // its titleView == null test, replace the title with the service's now-playing text.
            titleView = null;
            // If the service is not yet bound, binding with BIND_AUTO_CREATE is requested. The
            // UI refresh then happens in onServiceConnected.
            if(!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    private void setCurrentTimeText(String text)
    {
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its user-facing label. Types other than alarm, ringtone and
     * notification throw IllegalArgumentException; every call in this class passes one of the
     * three constants.
     */
    private String getTypeLabel(int type)
    {
        int resId;
        if(type != RingtoneManager.TYPE_ALARM)
        {
            switch(type)
            {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else
        {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * The text is recorded in statusText before the view lookup, so state saving and the no_track
     * comparisons see it even when the title view is absent.
     */
    private void setTitleText(String text)
    {
        statusText = text;
        if(titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if(titleView != null)
            titleView.setText(text);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it. The
     * seed playlist goes through the static setCurrentPlaylist before the service starts, so the
     * service can read it. The refresh animation runs until PLAYLIST_EXPANDED or ERROR_EXPANDING
     * stops it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio318292.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio318292_PlaylistManager.class);
        Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
        playlistexpander.key = "Audio318292/playlist_771580_688754_318292";
        playlistexpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistexpander.shuffleMode = getShuffleMode();
        playlistexpander.repeatMode = getRepeatMode();
        playlistexpander.id = getClass().getName();
        Audio318292_PlaylistManager.setCurrentPlaylist(playlistexpander.build());
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID", R.array.Audio318292_track_files);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio318292_track_titles);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio318292_track_descriptions);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio318292_track_types);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", "Audio318292_playlist.json");
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Binds the current playlist to the list, restores the saved scroll position and runs any
     * pending auto-play. It returns at once when the recycler view is missing.
     */
    private void refreshTrackList()
    {
        if(trackList == null)
            return;
        if(trackList.getAdapter() == null)
        {
            // This activity acts as the adapter's click listener and its context menu listener.
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio318292));
        } else
        {
            PlaylistAdapter playlistadapter = (PlaylistAdapter)trackList.getAdapter();
            if(playlistadapter != null)
                playlistadapter.setPlaylist(playlist);
        }
        SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
        if(sharedpreferences != null)
        {
            // Restores the first fully visible row stored by savePlaybackState, defaulting to row
            // 0.
            int listIndex = sharedpreferences.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        if(playlist != null && audioService != null)
        {
            if(autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on another
                // playlist. Example: autoPlayTrack 2 with the service paused on this playlist does
                // not play, yet autoPlayTrack is still cleared.
                if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else
            {
                if(!autoPlayPending)
                    return;
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Named preference file that holds REPEAT_MODE and PLAYLIST_MODE. It is separate from
     * getPreferences, which holds the list position and player state.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.evnelia.moba.ml.yuassana.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF. valueOf returns a constant or throws
     * IllegalArgumentException for an unknown name, so the playlist and service fallbacks apply
     * only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences sharedpreferences = getPrefs();
        Playlist.RepeatMode repeatmode;
        if(sharedpreferences != null)
            repeatmode = Playlist.RepeatMode.valueOf(sharedpreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        else
            repeatmode = null;
        if(repeatmode == null)
        {
            if(playlist != null)
                return playlist.repeatMode;
            if(audioService != null)
                return audioService.getRepeatMode();
            repeatmode = Playlist.RepeatMode.OFF;
        }
        return repeatmode;
    }

    /**
     * Reads the stored shuffle mode, defaulting to SEQUENTIAL, with the same parsing and fallback
     * rules as getRepeatMode.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences sharedpreferences = getPrefs();
        Playlist.ShuffleMode shufflemode;
        if(sharedpreferences != null)
            shufflemode = Playlist.ShuffleMode.valueOf(sharedpreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        else
            shufflemode = null;
        if(shufflemode == null)
        {
            if(playlist != null)
                return playlist.shuffleMode;
            if(audioService != null)
                return audioService.getShuffleMode();
            shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shufflemode;
    }

    /**
     * Writes the list position, and with a playlist also its playback state name and current
     * index, to the activity's own preferences. It does nothing when the layout manager is
     * missing.
     */
    private void savePlaybackState()
    {
        if(layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (no row fully visible, or an empty list) is stored as row 0, so
            // refreshTrackList always gets a valid scroll target.
            if(listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
            if(sharedpreferences != null)
            {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if(playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist the same as ours, whether that playlist is
     * playing, paused or stopped.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * WRITE_SETTINGS has no runtime check below API 23, so older systems count as always allowed.
     */
    private boolean canWriteSettings()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE reports
     * false, as on Wi-Fi-only devices, which cannot take a ringtone.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonymanager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonymanager == null || telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh action view as a progress indicator when the menu item exists. Otherwise
     * startProgressWhenReady is set, and onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation()
    {
        boolean startPending;
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startPending = false;
        } else
        {
            startPending = true;
        }
        startProgressWhenReady = startPending;
    }

    /**
     * Looks up the seek bar when it has not been cached yet, then zeroes both it and the
     * elapsed-time label.
     */
    private void resetSeekBar()
    {
        if(seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Clears the deferred flag too, so a menu rebuilt later does not restart the animation.
     */
    private void stopRefreshAnimation()
    {
        if(refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. The seek
     * bar is always looked up again, because onStop drops the cached reference. Controls are
     * enabled only while the service holds this playlist; otherwise everything resets to the
     * no-track state.
     */
    private void updatePlayerUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
        {
            if(audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if(audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached, no status exists
                    // yet, or the status is still no_track. Otherwise text set by a
                    // NOW_PLAYING_TEXT broadcast stays.
                    if(titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTitleText(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    String text;
                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else
                    {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the once-a-second progress chain; progressUpdater stops reposting
                    // itself when playback ends.
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else
                {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each refresh. A user drag seeks the service only
                // while it holds this playlist, but the time label follows the drag in both cases.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
                    {
                        if(fromUser && audioService != null)
                        {
                            if(isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekbar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekbar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTitleText(getString(R.string.no_track));
            stopBlink();
            // Redraws the rows so no row keeps a playing or paused marker after the service moves
            // to another playlist or loses it.
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if(adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Hands the playlist to the manager through the static setCurrentPlaylist before starting the
     * save, so the service saves this instance.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio318292.PlaylistManager.action.SAVE", null, this, Audio318292_PlaylistManager.class);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", "Audio318292_playlist.json");
        Audio318292_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts toggling the elapsed-time label; stopBlink ends it.
     */
    private void startBlink()
    {
        if(blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Stopping also forces the label visible, so a pause that ended while the label was hidden
     * does not leave it hidden. Nothing happens until currentTimeView has been looked up.
     */
    private void stopBlink()
    {
        if(blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if(position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track menu. The group id names the action and the item id carries the track
     * position, so onContextItemSelected can recover both. The ringtone entry appears only on
     * devices with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextmenu, int position)
    {
        if(playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioitem = playlist.getItem(position);
            if(audioitem != null)
            {
                contextmenu.setHeaderTitle(audioitem.title);
                // Group 6 is the track-info entry; it is added only when the position resolves to
                // an item.
                contextmenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
            {
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(ringtoneEnabled && hasTelephony())
                contextmenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if(notificationEnabled)
                contextmenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if(alarmEnabled)
                contextmenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if(shareEnabled)
                contextmenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio318292_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Resolved by the shared helper for the "material" key.
        return sHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Request 50 returns from the system write-settings screen. The result code is ignored and
        // the permission is checked again directly; when it is granted and both pending values are
        // set, the flow continues with the storage permission step.
        if(requestCode == 50)
            if(canWriteSettings())
            {
                if(pendingRequestCode != -1 && pendingRequestArg != -1)
                    requestStorageAndSet(pendingRequestCode, pendingRequestArg);
            } else
            {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Routes the music-control buttons. Play, pause and stop go to the service as intents;
     * previous and next skip inside the service only while it holds this playlist, and otherwise
     * just move the local selection.
     */
    @Override
    public void onClick(View view)
    {
        if(view == null)
            return;
        int id = view.getId();
        if(id == R.id.play)
        {
            if(audioService != null)
            {
                // Playing from the bar pushes this playlist first, then plays its current index,
                // or index 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else
        if(id == R.id.pause)
        {
            if(audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else
        if(id == R.id.stop)
        {
            if(audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else
        if(id == R.id.prev)
        {
            if(isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                return;
            }
            if(playlist != null)
            {
                // Only the local selection moves; nothing plays until the user picks play or a
                // row.
                playlist.previous();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
        if(id == R.id.next)
        {
            if(isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                return;
            }
            if(playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
        if(id == R.id.indicator_shuffle)
        {
            // Toggles between the two shuffle modes, taking the stored mode as the current one.
            if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else
        if(id == R.id.indicator_repeat)
        {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            Playlist.RepeatMode repeatmode = getRepeatMode();
            switch(repeatmode)
            {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                return;

            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                return;

            default:
                return;
            }
        }
    }

    /**
     * Dispatches the context menu actions added by onCreateItemContextMenu and the adapter. The
     * item id is the track position, and -1 goes to the superclass. Every branch except the
     * superclass fallback returns true, even when the action could not run.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem)
    {
        int index = menuitem.getItemId();
        if(index == -1)
            return super.onContextItemSelected(menuitem);
        int groupId = menuitem.getGroupId();
        if(groupId != 6)
        {
            Intent intent = null;
menuGroups:
            switch(groupId)
            {
            // Ringtone, notification and alarm all need the write-settings permission first, then
            // external storage. The request code and index travel through the pending fields
            // across both prompts.
            case 1:
                if(ringtoneEnabled)
                {
                    if(canWriteSettings())
                    {
                        requestStorageAndSet(1, index);
                        return true;
                    }
                    requestWriteSettingsPermission(1, index);
                    return true;
                }
                break;

            case 2:
                if(notificationEnabled)
                {
                    if(canWriteSettings())
                    {
                        requestStorageAndSet(2, index);
                        return true;
                    }
                    requestWriteSettingsPermission(2, index);
                    return true;
                }
                break;

            case 3:
                if(alarmEnabled)
                {
                    if(canWriteSettings())
                    {
                        requestStorageAndSet(3, index);
                        return true;
                    }
                    requestWriteSettingsPermission(3, index);
                    return true;
                }
                break;

            // Shares the describeTrack text for the item through an ACTION_SEND chooser. When that
            // text is empty, the sentence is built from the app name instead.
            case 4:
                if(shareEnabled)
                {
                    if(playlist != null)
                    {
                        AudioItem audioitem = playlist.getItem(index);
                        if(audioitem != null)
                        {
                            String nowPlayingText = describeTrack(audioitem);
                            String shareText = nowPlayingText.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, appTheme)) : nowPlayingText;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            default:
                switch(groupId)
                {
                // Group 11 downloads a downloadable, non-live track and plays it when it
                // completes. The play intent carries the index, playlist id, manager prefix, title
                // and a pending playlist-load intent, so the service can restore the playlist on
                // its own.
                case 11:
                    if(playlist != null)
                    {
                        AudioItem audioitem = playlist.getItem(index);
                        if(audioitem != null && audioitem.isDownloadable() && !audioitem.source.isLive())
                        {
                            // Fresh request codes from IdGenerator keep each PendingIntent
                            // distinct, because intents that differ only in extras would otherwise
                            // resolve to the same PendingIntent.
                            int requestCode = IdGenerator.next();
                            Playlist current = playlist;
                            String title = audioitem.title;
                            Intent playIntent = new Intent("com.evnelia.moba.ml.yuassana.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
                            if(current != null)
                                playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_ID", current.id);
                            playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_MANAGER_PREFIX", Audio318292_PlaylistManager.getPrefix());
                            if(title != null && !title.isEmpty())
                                playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TITLE", title);
                            Intent loadIntent = Audio318292_PlaylistManager.createLoadIntent(this, "Audio318292_playlist.json");
                            playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingintent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if(pendingintent != null)
                            {
                                // Uses the bound cache service when present; otherwise the same
                                // request is sent to AudioCacheService as a DOWNLOAD intent with
                                // the auto-play intent attached.
                                if(cacheService != null)
                                {
                                    cacheService.download(audioitem.uri, false, true, pendingintent);
                                    break;
                                }
                                Intent downloadIntent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", audioitem.uri);
                                downloadIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY_INTENT", pendingintent);
                                startService(downloadIntent);
                                break;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break menuGroups;

                // Group 12 downloads a track without playing it, through the bound cache service
                // or a DOWNLOAD intent with AUTOPLAY false.
                case 12:
                    if(playlist != null)
                    {
                        AudioItem audioitem = playlist.getItem(index);
                        if(audioitem != null && audioitem.isDownloadable() && !audioitem.source.isLive())
                        {
                            if(cacheService != null)
                            {
                                cacheService.downloadFile(audioitem.uri);
                                return true;
                            }
                            Intent downloadIntent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", audioitem.uri);
                            downloadIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            return true;
                        }
                    }
                    break menuGroups;

                // Group 13 cancels a download and needs the bound cache service; there is no
                // intent fallback.
                case 13:
                    if(playlist != null && cacheService != null)
                    {
                        AudioItem audioitem = playlist.getItem(index);
                        if(audioitem != null)
                        {
                            cacheService.cancelDownload(audioitem.uri);
                            return true;
                        }
                    }
                    break menuGroups;

                // Groups 14 and 15 both play the track at this position.
                case 14:
                case 15:
                    playTrack(index);
                    break;

                // Groups 16 and 17 pause or stop only when the service holds this playlist and
                // this position is its current track; other rows are ignored.
                case 16:
                    if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        return true;
                    }
                    break menuGroups;

                case 17:
                    if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        return true;
                    }
                    break menuGroups;

                case 18:
                    if(audioService != null && playlist != null)
                    {
                        boolean progressReset = false;
                        // Resetting progress seeks the service only when it is playing this
                        // playlist's track index. The stored cache progress is reset either way when
                        // the cache service exists.
                        if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if(cacheService != null)
                                cacheService.setItemProgress(playlist.getUri(index), 0);
                            progressReset = true;
                        } else
                        if(cacheService != null)
                        {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                            progressReset = true;
                        }
                        if(progressReset)
                        {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if(adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break menuGroups;

                // Group 19 deletes the cached copy of the track, through the bound cache service
                // or a DELETE intent.
                case 19:
                    if(playlist != null)
                    {
                        AudioItem audioitem = playlist.getItem(index);
                        if(audioitem != null)
                        {
                            if(cacheService != null)
                            {
                                cacheService.deleteItem(audioitem.uri);
                                return true;
                            }
                            Intent deleteIntent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", audioitem.uri);
                            startService(deleteIntent);
                            return true;
                        }
                    }
                    break menuGroups;

                default:
                    return super.onContextItemSelected(menuitem);
                }
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
        } else
        if(playlist != null)
        {
            // Group 6 stores the item and opens the progress dialog. onPrepareDialog(3) then
            // starts the fetch that fills the info dialog.
            AudioItem audioitem = playlist.getItem(index);
            if(audioitem != null)
            {
                audioitem.source.isLive();
                pendingItem = audioitem;
                showDialog(3);
            }
        }
        return true;
    }

    /**
     * Wires the music controls and the list, restores dialog and menu state, then gets a playlist:
     * it asks the manager to load it when the track arrays need expansion, or builds it directly
     * from resources.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio318292_activity_title);
        ViewStub viewstub = (ViewStub)findViewById(R.id.music_controls);
        if(viewstub != null)
        {
            viewstub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id from its own layout, which
            // onToolbarSwatchReady looks up as R.id.music_controls.
            viewstub.setInflatedId(View.NO_ID);
            if(viewstub.inflate() == null)
                viewstub.setVisibility(View.GONE);
        }
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatButton != null)
            repeatButton.setOnClickListener(this);
        trackList = (RecyclerView)findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);
        if(appTheme == -1)
            appTheme = AppInfo.getAccentColor(this);
        boolean trackInfoPending;
        // A non-null pendingItem in the bundle means the info fetch was interrupted;
        // trackInfoPending is then true, and the load below uses age 0 to force a fresh load.
        if(bundle != null)
        {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if(pendingItem != null)
                trackInfoPending = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if(statusText != null)
                setTitleText(statusText);
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else
        {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so recreation after a rotation does
        // not replay the track.
        if(intent != null && bundle == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is not already loading, an expandable playlist is requested from the
        // saved file, accepted if up to one day old; a plain playlist is built from the resource
        // arrays here and bound at once.
        if(!Audio318292_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio318292_track_types, R.array.Audio318292_track_files);
            if(playlistExpandable)
            {
                needRefreshAction = true;
                requestPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else
            {
                Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
                playlistexpander.key = "Audio318292/playlist_771580_688754_318292";
                Playlist.PlaylistExpander withResources = playlistexpander.withResources(this, R.array.Audio318292_track_files, R.array.Audio318292_track_titles, R.array.Audio318292_track_descriptions, R.array.Audio318292_track_types);
                withResources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                withResources.shuffleMode = getShuffleMode();
                withResources.repeatMode = getRepeatMode();
                withResources.id = getClass().getName();
                playlist = withResources.build();
                refreshTrackList();
            }
        } else
        {
            // A load is already running: only the expandable flags are restored on a fresh start,
            // and the refresh animation resumes if the manager is expanding.
            if(bundle == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio318292_track_types, R.array.Audio318292_track_files);
            if(Audio318292_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        // The volume keys control playback volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
            rotation = display.getRotation();
        // Starts with theme colors; onToolbarSwatchReady may later replace them with swatch
        // colors.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch(id)
        {
        // Dialog 2 shows track info. Its OK button and cancel both clear showingTrackInfo, so a
        // later recreation does not reopen it.
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialoginterface, int which)
                {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialoginterface)
                {
                    showingTrackInfo = false;
                }
            }).create();

        // Dialog 3 is the indeterminate wait while info loads. Cancelling it stops the fetch task
        // and removes the dialog, so the next request builds a new one.
        case 3:
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialoginterface)
                {
                    if(infoTask != null)
                    {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            return dialog;

        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is pinned to the toolbar with its own icon when enabled, and removed
        // otherwise.
        if(shareMenuVisible)
        {
            MenuItem menuitem = menu.findItem(R.id.share);
            if(menuitem != null)
            {
                menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(menuitem != null)
                {
                    menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for an expandable playlist. A refresh animation deferred
        // while the menu was missing starts here.
        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady)
                startRefreshAnimation();
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // The info task is cancelled and the service reference dropped, so callbacks arriving
        // after destruction do not reach the dead service.
        if(infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        boolean handled;
        switch(menuitem.getItemId())
        {
        // This action always reports that there is no current track.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        // Saves the list position before expansion, so the reloaded list can scroll back to it.
        case R.id.refresh:
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        // The three repeat items apply only with a playlist; without one, the item falls through
        // to the superclass.
        case R.id.repeat_mode_all:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_off:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_single:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        // Shares the service's now-playing text, plus the uri for a remote track, when the service
        // has a track. Otherwise the local current track is described, and with no text at all the
        // share uses the app name.
        case R.id.share:
            String text = "";
            if(audioService != null && audioService.hasTrack())
            {
                String nowPlayingText = audioService.getNowPlayingText();
                if(nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                    text = getString(R.string.listening_to, nowPlayingText);
                AudioItem audioitem = audioService.getCurrentItem();
                if(audioitem != null && audioitem.isRemote())
                {
                    if(text.length() > 0)
                        text = text + " ";
                    text = text + audioitem.uri;
                }
            } else
            if(playlist != null && playlist.getCurrentIndex() != -1)
            {
                text = describeTrack(playlist.getCurrentItem());
            }
            String shareText = text.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, appTheme)) : text;
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", shareText);
            startActivity(intent);
            handled = true;
            break;

        // Both shuffle items apply the mode but report unhandled, so the superclass also sees the
        // selection.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.stop:
            if(audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            handled = true;
            break;

        default:
            handled = false;
            break;
        }
        if(!handled)
        {
            if(super.onOptionsItemSelected(menuitem))
                return true;
            return false;
        }
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The list position and player state are saved on each pause.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Fills dialog 2 from the trackInfo fields. Each of the artist, album, year, stream and
        // description sections has a heading, a divider and a text view, shown only when its field
        // is non-empty.
        if(id == 2)
        {
            if(showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(titleText != null)
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if(artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if(artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if(artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if(artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if(albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if(albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if(albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if(albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if(yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if(yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if(yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if(yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if(shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if(shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if(descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll offset is applied in a posted runnable, after layout, because
                        // scrolling before the text is measured would have no effect.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        return;
                    }
                } else
                {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if(descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else
        if(id == 3)
        {
            AudioItem audioitem = pendingItem;
            if(audioitem != null)
            {
                // A live item fetches stream metadata unless its uri is the one recorded in
                // lastBadHtml; in that case the dialog opens with empty metadata.
                if(audioitem.source.isLive())
                {
                    if(isNewBadHtml(audioitem.uri))
                    {
                        pendingItem = audioitem;
                        Audio318292MetadataDownloadCallback completion = new Audio318292MetadataDownloadCallback(this, audioitem);
                        MetadataTask shoutcastTask = new MetadataTask(completion);
                        infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] {
                            audioitem.uri
                        });
                        return;
                    }
                    showTrackInfo(audioitem, TrackMetadata.empty());
                    return;
                }
                pendingItem = audioitem;
                Audio318292TrackInfoLoadedCallback completion = new Audio318292TrackInfoLoadedCallback(this, audioitem);
                // A bundled asset is read through an AssetMetadataTask on a file descriptor; any
                // other item goes to FileInfoTask with its uri.
                if(audioitem.isAsset())
                {
                    AssetMetadataTask assetTask = new AssetMetadataTask(completion);
                    infoTask = assetTask;
                    try
                    {
                        String uri = audioitem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // A non-empty playlist folder prefixes the asset path: folder "audio" and
                        // uri "a.mp3" open "audio/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[] {
                            getAssets().openFd(path)
                        });
                        return;
                    }
                    catch(IOException ioexception)
                    {
                        ioexception.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if(handler != null)
                            handler.post(new Audio318292ShowTrackInfoRunnable(this, audioitem));
                        return;
                    }
                }
                FileInfoTask remoteTask = new FileInfoTask(completion);
                infoTask = remoteTask;
                remoteTask.execute(new String[] {
                    audioitem.uri
                });
                return;
            }
            // Opening the progress dialog with no pending item posts the unable-to-get-info
            // runnable.
            if(handler != null)
                handler.post(new Audio318292UnableToGetTrackInfoRunnable(this));
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entries that match the stored shuffle and repeat modes; OFF, and any
        // mode without its own case, checks repeat_mode_off.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null)
        {
            SubMenu submenu = shuffleItem.getSubMenu();
            if(submenu != null)
            {
                MenuItem checkedItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null)
        {
            SubMenu submenu = repeatItem.getSubMenu();
            if(submenu != null)
            {
                Playlist.RepeatMode repeatmode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch(repeatmode)
                {
                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                    break;

                default:
                    break;
                }
                MenuItem checkedItem = submenu.findItem(checkedId);
                if(checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Finishes the ringtone, notification or alarm request with the index saved before the
        // prompt. An empty grant array counts as denied, and the pending fields are cleared on
        // every result.
        switch(requestCode)
        {
        case 1:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                startRingtoneService(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                startRingtoneService(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                startRingtoneService(pendingRequestArg, RingtoneManager.TYPE_ALARM);
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Back from the background, an expanded playlist is expanded again, and a saved one is
        // reloaded if up to one day old.
        if(playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus playliststatus = Audio318292_PlaylistManager.readStatus(this);
            if(playliststatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if(playliststatus == PlaylistStatus.SAVED)
                requestPlaylistLoad(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration change in progress; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        // The pending fetch item is saved so onCreate can tell that the info request was
        // interrupted and reload.
        if(pendingItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise none
        // is stored and onCreate restores 0.
        if(showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if(view != null)
            {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Binds once per start; bindRequested blocks a second bind until onStop unbinds.
        playerType = PodcastPreferences.getPlayerType(this);
        if(!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.evnelia.moba.ml.yuassana.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // All three local receivers register here and unregister in onStop; the null checks
        // prevent double registration.
        if(audioReceiver == null)
        {
            IntentFilter intentfilter = new IntentFilter("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.evnelia.moba.ml.yuassana.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, intentfilter);
        }
        if(ringtoneReceiver == null)
        {
            IntentFilter intentfilter = new IntentFilter("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_SET");
            intentfilter.addAction("com.evnelia.moba.ml.yuassana.SetRingtoneService.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentfilter);
        }
        if(playlistReceiver == null)
        {
            IntentFilter intentfilter = new IntentFilter("com.evnelia.moba.ml.yuassana.Audio318292.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter.addAction("com.evnelia.moba.ml.yuassana.Audio318292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter.addAction("com.evnelia.moba.ml.yuassana.Audio318292.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter.addAction("com.evnelia.moba.ml.yuassana.Audio318292.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter.addAction("com.evnelia.moba.ml.yuassana.Audio318292.PlaylistManager.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentfilter);
        }
        // Refreshes the controls with whatever service state is known before the bind completes.
        updatePlayerUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving.
        if(playlistExpandable && !Audio318292_PlaylistManager.isBusySaving(this))
            savePlaylist();
        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // unbindService is called only when a bind was made or requested, since unbinding an
        // unbound connection throws IllegalArgumentException.
        if(serviceBound || bindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if(audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        stopBlink();
        // Cached views are dropped so the next start looks them up again.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * swatchRgb is a toolbar color, or -1 for none. swatchTextRgb is the tint, with -1 meaning theme
     * default.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTextRgb)
    {
        if(swatchRgb != -1)
        {
            // Only a real swatch color recolors the controls bar; -1 keeps the current background.
            toolbarColor = swatchRgb;
            LinearLayout linearlayout = (LinearLayout)findViewById(R.id.music_controls);
            if(linearlayout != null)
                linearlayout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(swatchTextRgb);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!"com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.evnelia.moba.ml.yuassana.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Handles playlist manager results: a loaded or expanded playlist replaces the local one and
     * is handed to the service, a missing saved playlist triggers expansion, and expansion errors
     * stop the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean loaded = "com.evnelia.moba.ml.yuassana.Audio318292.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean pushToService = true;
            if(loaded)
            {
                // Whether to push is decided before the swap. There is no push when there is no
                // service or it holds a different playlist, so another playlist's playback is not
                // interrupted.
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    pushToService = false;
                // Modes come from preferences and override whatever the loaded playlist carried.
                Playlist.RepeatMode repeatmode = getRepeatMode();
                Playlist.ShuffleMode shufflemode = getShuffleMode();
                Playlist loadedPlaylist = Audio318292_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIndicators();
                    // The loaded playlist is saved back through the manager after it has been
                    // reconciled with the service.
                    savePlaylist();
                    if(pushToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();
                    if(audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        startBlink();
                }
                return;
            }
            // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
            if("com.evnelia.moba.ml.yuassana.Audio318292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }
            if("com.evnelia.moba.ml.yuassana.Audio318292.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handling as a load, without saving here, since the expansion request
                // already asked the manager to save. The refresh animation stops in any case.
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    pushToService = false;
                Playlist.RepeatMode repeatmode = getRepeatMode();
                Playlist.ShuffleMode shufflemode = getShuffleMode();
                Playlist expandedPlaylist = Audio318292_PlaylistManager.getCurrentPlaylist();
                if(expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIndicators();
                    if(pushToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            if(!"com.evnelia.moba.ml.yuassana.Audio318292.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.evnelia.moba.ml.yuassana.Audio318292.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS");
                if(status != null)
                {
                    // The status extra must name a PlaylistStatus constant; valueOf throws for any
                    // other name.
                    PlaylistStatus playliststatus = PlaylistStatus.valueOf(status);
                    switch(playliststatus)
                    {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;

                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        return;

                    default:
                        return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Applies player broadcasts to the UI, but only while the service holds this playlist;
     * broadcasts about another playlist are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!isPlayingThisPlaylist())
                return;
            if("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.STATE");
                intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
                // The state extra must be present and name a PlaybackState constant, since valueOf
                // throws on null or unknown names.
                switch(AudioService.PlaybackState.valueOf(state))
                {
                // While preparing, the pause button shows and progress resets to 0:00, so the
                // track can be paused before audio starts.
                case Preparing:
                    if(audioService != null)
                        setTitleText(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    stopBlink();
                    if(seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;

                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlink();
                    // A stopped player blanks the title unless it already reads no_track.
                    if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTitleText("");
                    break;

                case Playing:
                    // The full refresh restarts the once-a-second progress chain.
                    updatePlayerUi();
                    updatePlayPauseButtons(true);
                    stopBlink();
                    break;

                case Paused:
                    updatePlayPauseButtons(false);
                    startBlink();
                    break;

                default:
                    break;
                }
                // Every state change redraws the rows so their play markers follow the service.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar != null)
                {
                    // The position extra defaults to 0 when missing.
                    int position = intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text becomes no_track. A non-empty one is blanked when the
                // service is stopped and the title does not read no_track.
                if(text != null && text.length() != 0)
                {
                    if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                } else
                {
                    text = getString(R.string.no_track);
                }
                setTitleText(text);
                return;
            }
            if(!"com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED".equals(action)
                    && "com.evnelia.moba.ml.yuassana.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; a missing message leaves the title as it
                // was.
                String message = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.ERROR_MESSAGE");
                if(message != null)
                    setTitleText(message);
            }
        }
    }

    // Reconciles the cache service's per-item state with the files on disk and the player's current track.
    final class AudioCacheSyncTask extends AsyncTask
    {
        /**
         * Activity whose playlist, services and list this task reads and updates; all work goes
         * through this reference.
         */
        Audio318292 activity;

        /**
         * Runs on a background thread and returns whether any cache item changed, so onPostExecute
         * knows to redraw. Each loop checks isCancelled, so cancelling from onStop ends the scan
         * at the next track.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist tracks = activity.playlist;
            boolean changed = false;
            if(tracks != null && activity.cacheService != null)
            {
                // A cached flag is kept only while isCacheAllowed is true and the file exists.
                // isDownloadAllowed separately gates starting queued downloads.
                boolean wifi = NetworkUtils.isCacheAllowed();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if(activity.audioService != null)
                {
                    boolean playingThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another playlist, playingThis is false, so the
                    // current-track update at the end of the loop is skipped for every track.
                    AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for(int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if(track != null)
                        {
                            String uri = track.uri;
                            boolean isCurrent = track.matches(currentItem);
                            if(activity.cacheService.isItemReady(uri))
                            {
                                CacheItem cacheitem = activity.cacheService.getItem(uri);
                                // A flagged item loses its flag when caching is not allowed or its
                                // file is gone. A downloaded but unflagged item gains the flag
                                // when both hold, and is reset to NONE otherwise.
                                if(cacheitem.cached)
                                {
                                    if(!(wifi && activity.isCachedFileAvailable(cacheitem.fileName)))
                                    {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else
                                if(cacheitem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if(wifi && activity.isCachedFileAvailable(cacheitem.fileName))
                                        activity.cacheService.setItemFlag(uri, true);
                                    else
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheState cachestate = cacheitem.state;
                                // Queued items start downloading when downloads are allowed and
                                // the track is downloadable and not live. A PLAYING or STREAMING
                                // item that is not the service's current track on this playlist
                                // becomes STOPPED.
                                if(downloadAllowed && cachestate == CacheItem.CacheState.QUEUED)
                                {
                                    if(track.isDownloadable() && !track.source.isLive())
                                        activity.cacheService.downloadFile(track.uri);
                                } else
                                if((cachestate == CacheItem.CacheState.PLAYING || cachestate == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent))
                                {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped player leaves it
                            // unchanged.
                            if(playingThis && isCurrent)
                            {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if(activity.audioService.isPlaying())
                                {
                                    if(activity.audioService.isStreaming())
                                    {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else
                                    {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else
                                {
                                    if(!activity.audioService.isPaused())
                                        continue;
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else
                {
                    // Without a player service, only the cached flags and downloaded states are
                    // reconciled; no playback states change.
                    int count = activity.playlist.size();
                    changed = false;
                    for(int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if(track != null)
                        {
                            String uri = track.uri;
                            if(activity.cacheService.isItemReady(uri))
                            {
                                CacheItem cacheitem = activity.cacheService.getItem(uri);
                                if(cacheitem.cached)
                                {
                                    if(wifi && activity.isCachedFileAvailable(cacheitem.fileName))
                                        continue;
                                    activity.cacheService.setItemFlag(uri, false);
                                } else
                                {
                                    if(cacheitem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if(wifi && activity.isCachedFileAvailable(cacheitem.fileName))
                                        activity.cacheService.setItemFlag(uri, true);
                                    else
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else
            if(activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object obj)
        {
            // Runs on the UI thread; the list is redrawn only when the scan changed something and
            // was not cancelled.
            Boolean result = (Boolean)obj;
            if(!isCancelled() && result && activity.trackList != null)
            {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
