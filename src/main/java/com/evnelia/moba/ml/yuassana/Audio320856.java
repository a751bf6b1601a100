/*
 * Shows a playlist of audio tracks in a RecyclerView and drives a bound AudioService from a
 * control bar with play/pause, previous/next, a seek bar, elapsed and total times, and shuffle and
 * repeat indicators. The playlist is either built directly from string-array resources, or loaded
 * and expanded by the Audio320856_PlaylistManager service, which hands it back through a static
 * shared-playlist slot and a local broadcast. onStart binds the audio service and registers three
 * local receivers, and onStop unbinds and unregisters them, so service broadcasts only reach the
 * UI between those two calls. Shuffle and repeat choices live in a shared preferences file and are
 * reapplied to every playlist that replaces the current one. Context-menu actions open track-info
 * dialogs filled by background tasks, set ringtone, notification or alarm sounds after permission
 * checks, share a track, and manage cached downloads.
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
import android.graphics.Color;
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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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

// ======================================================================== //

public class Audio320856 extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean enabledByDefault = true;

    /**
     * -1 marks the accent color as not yet resolved; onCreate fills it once from AppInfo, and it
     * is later passed to AppInfo.getAppName to build the fallback share text.
     */
    int accentColor = -1;


    /**
     * One helper is shared by every instance of this activity because the field is static; it only
     * answers the parent-reachability question below.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    // ------------------------------------------------------------------------
    // Parent activity support

    @Override
    protected boolean isParentReachable()
    {
        // Parent navigation is offered only when the helper finds the "material" parent reachable
        // from this activity.
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // These class names come from a string-array resource, so the list of possible parents can
        // change without changing this code.
        return getResources ().getStringArray(
                R.array.activity_000_classes
        );
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }


    // ------------------------------------------------------------------------
    // Misc.

    @NonNull
    private String buildNowPlayingText(@Nullable AudioItem item)
    {
        // Starts empty, so a null item yields the listening_to string formatted with "". Example:
        // title "Song", no artist, album "Best", year "1999" gives "Song (Best, 1999)"; with only
        // a title it gives "Song".
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // The parenthesised part is added only when at least one of artist, album or year
                // is non-empty, which avoids an empty "()" after the title.
                if (haveArtist || haveAlbum || haveYear) {
                    nowPlaying = title + " (";
                    // Artist, album and year are comma-joined in that fixed order; each branch
                    // starts with the first field present so no leading comma appears.
                    if (haveArtist) {
                        nowPlaying += artist;
                        if (haveAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        nowPlaying += album;
                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                else{
                    nowPlaying = title;
                }

                // Remote items also carry their URI so a shared text points at the stream; the
                // space is added only when some text precedes it.
                if (item.isRemote()) {
                    String uri = item.uri;
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += uri;
                }
            }
            else {
                // An item with no title falls back to its URI alone; if that is empty too, the
                // result is the listening_to string around "".
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        // Every result, including the empty case, is wrapped in the listening_to format string.
        return getString(R.string.listening_to, nowPlaying);
    }


    // -----------------------------------------------------------------------------
    // AudioServiceReceiver class

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Receives playback broadcasts from AudioService through the local broadcast manager
            // and mirrors them into the control bar and the list rows.
            String action = intent.getAction();
            // Broadcasts are ignored when the service is playing another playlist or is unbound,
            // so state from a different list never shows here.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must be the name of a PlaybackState constant, because valueOf
                // rejects any other string, including null.
                String stateName = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.STATE");
                intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Stopped:
                        // Stopped resets the seek bar and time, shows the play button and stops
                        // blinking; the title is blanked unless it already reads no_track.
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing takes the title from the service, shows the pause button and
                    // resets progress to zero before the track starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // updatePlaybackUi sets the seek bar maximum from the track duration and
                        // schedules progressUpdater while playing.
                        shouldUpdatePlaybackUi();
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // Paused shows the play button and makes the elapsed time blink through
                        // blinkTimer.
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the highlighted or playing row
                // follows the service; recyclerView is assumed set by onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra uses the same units as the seek bar maximum (the service
                    // duration) and as TimeFormatter.
                    int position = intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    canSetProgressOnReady();
                }
            }
            else if ("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty now-playing text becomes no_track; when the service is stopped and the
                // title already shows real text, the title is cleared instead.
                shouldUpdateNowPlayingText();
                String nowPlaying = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.evnelia.moba.ml.yuassana.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a missing message leaves the title
                // unchanged.
                String message = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // -----------------------------------------------------------------------------
    // Callback for the Ringtone service

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Listens for SetRingtoneService's two result actions; neither action changes any
            // state in this activity.
            String action = intent.getAction();
            if ("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.evnelia.moba.ml.yuassana.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }


    // -----------------------------------------------------------------------------
    // AudioCacheServiceReceiver class

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isAutoStartEnabled();
        }
    }

    // -----------------------------------------------------------------------------
    // Activity lifecycle - onCreate()

    @Override
    protected void setContentView() {
        // Supplies the layout for the base activity's content-view step.
        setContentView(R.layout.audio_main);
    }

    /**
     * Set in onCreate; onStart and onStop register and unregister all three receivers through it,
     * so it must exist before onStart runs.
     */
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class runs first so setContentView and the toolbar exist before views are
        // looked up below.
        super.onCreate(savedInstanceState);

        // Local broadcasts stay inside this app's process, which is where AudioService and the
        // playlist manager send their updates.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio320856_activity_title);

        // Inflate music controls view and set up event handlers
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        // The music-control bar is inflated from a ViewStub; if it cannot be inflated, the stub is
        // hidden and later lookups of its buttons return null.
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id declared in its own layout
            // instead of receiving a new one.
            controlStub.setInflatedId(-1);
            if (controlStub.inflate() == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayButtons toggles their
        // visibility on every state change.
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

        // Prev, next and both mode indicators all route clicks to onClick, which dispatches on the
        // view id.
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        indicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        // Initialize things
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list is sized by its parent rather than by its content, letting RecyclerView skip
        // relayout when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Save the application label
        if (accentColor == -1) {
            // Resolved only once; a non -1 value set earlier is kept.
            accentColor = AppInfo.getAccentColor(this);
        }

        // Restore state from bundle
        boolean invokedByBrowser = false;
        // Restores track-info dialog state, the status text and the menu flags saved by
        // onSaveInstanceState, using the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // invokedByBrowser becomes true when the info dialog was open or a track-info fetch
            // was pending; it later shortens the allowed playlist age.
            invokedByBrowser = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                invokedByBrowser = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null){
                // The restored text is put back into the title view at once, so the bar does not
                // briefly show stale text after rotation.
                setTrackTitle(statusText);
            }
            progressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check for command extras received via intent.
        Intent intent = getIntent();
        // Intent extras are read only on a fresh start; on recreation autoPlayTrack keeps its
        // default of -1, which means no auto-play.
        if (intent != null && savedInstanceState == null) {
            // A non-negative track index is consumed later by refreshAdapter or
            // onServiceConnected, whichever first finds both a playlist and a bound service.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, an expandable list is loaded from its saved JSON file, and a
        // plain list is built at once from resources.
        if (!Audio320856_PlaylistManager.isLoadingOrExpanding(this)) {
            int fileArrayResId = R.array.Audio320856_track_files;
            int typeArrayResId = R.array.Audio320856_track_types;
            playlistExpandable = Playlist.isExpandable(this, typeArrayResId, fileArrayResId);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh launch passes DAY_IN_MILLIS (86,400,000 ms) as the maximum age
                // of the saved file; a restore with the info dialog open or pending passes 0.
                long maxAgeMilliSecs = !showingTrackInfo && !invokedByBrowser ? DateUtils.DAY_IN_MILLIS : 0L;
                startLoadPlaylist(maxAgeMilliSecs);
            }
            else {
                Context context = this;
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // so it is usable before onCreate returns.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
                // The same key and id are used by startPlaylistExpand, so both ways of building
                // produce playlists with matching identity fields.
                expander.key = "Audio320856/playlist_771580_688754_320856";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(
                        context,
                        R.array.Audio320856_track_files,
                        R.array.Audio320856_track_titles,
                        R.array.Audio320856_track_descriptions,
                        R.array.Audio320856_track_types
                );
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Shuffle and repeat come from the saved preferences, so the user's last choice is
                // applied to the new list.
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();

                resourceExpander.id = getClass().getName();

                playlist = resourceExpander.build();
                // Creates the adapter on first use and handles any pending auto-play.
                refreshAdapter();

            }
        }
        else {
            // While the manager is busy, the playlist arrives later through
            // PlaylistManagerReceiver; only the expandable flags are recomputed here, on a fresh
            // start.
            if (savedInstanceState == null) {
                int fileArrayResId = R.array.Audio320856_track_files;
                int typeArrayResId = R.array.Audio320856_track_types;
                needRefreshAction = Playlist.isExpandable(this, typeArrayResId, fileArrayResId);
                playlistExpandable = needRefreshAction;
            }
            if (Audio320856_PlaylistManager.isExpanding(this)) {
                // An expansion already in progress keeps its refresh spinner across recreation; if
                // the menu is not built yet, startRefreshAnimation defers the spinner.
                startRefreshAnimation();
            }
        }

        // Hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout)
        );

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Color.WHITE is treated by applyThemeColors as "use the toolbar theme's text color"
        // rather than as a literal color.
        applyThemeColors(Color.WHITE);
    }


    // ------------------------------------------------------------------------
    // Dialog management

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 is the track-info dialog and dialog 3 the progress dialog shown while track
        // info is fetched; this runs every time showDialog is called for either.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Only filled while showingTrackInfo is set and the view from onCreateDialog
                // exists; otherwise the dialog keeps whatever it showed before.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or null title shows track_has_no_title so the dialog never has
                        // a blank header.
                        titleText.setText(
                                trackTitle != null && trackTitle.length() > 0
                                        ? trackTitle
                                        : getString(R.string.track_has_no_title)
                        );
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section (heading, divider line and text) is shown only when its value
                    // is non-empty and is hidden with GONE otherwise, so empty sections take no
                    // space.
                    if (trackArtist != null
                            && trackArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null
                            && trackAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null
                            && trackYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    // This section holds the stream metadata lines built by setTrackInfo; for
                    // files it is empty, so it is hidden.
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null
                            && trackShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null
                            && trackDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Scroll position gets reset after setting the text,
                            // so only position the scroll after setting it.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // trackInfoScrollY comes from the saved bundle after recreation,
                                // or is 0 when showTrackInfo has just run.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // Starts the fetch for the item chosen in the context menu; each fetch task is
                // stored in pendingTrackTask so the progress dialog's cancel or onDestroy can stop
                // it.
                AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.source.isLive()) {
                        // A live stream is queried for metadata unless its URI equals lastBadHtml,
                        // in which case empty metadata is shown at once without a request.
                        if (isNewBadHtml(item.uri)) {
                            pendingTrackItem = item;
                            Audio320856MetadataDownloadCallback requestComplete = new Audio320856MetadataDownloadCallback(this, item);
                            MetadataTask task = new MetadataTask(requestComplete);
                            pendingTrackTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    }
                    else {
                        // File
                        pendingTrackItem = item;
                        Audio320856TrackInfoLoadedCallback requestComplete = new Audio320856TrackInfoLoadedCallback(this, item);

                        // Assets are read through a file descriptor, because bundled assets have
                        // no filesystem path; other files are passed to FileInfoTask by URI.
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(requestComplete);
                            pendingTrackTask = task;
                            try {
                                String assetPath = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "music" and uri "a.mp3" give the asset path
                                // "music/a.mp3"; a null or empty folder leaves the uri unchanged.
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(assetPath);
                                task.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException err) {
                                err.printStackTrace();

                                // The pending fields are cleared before the fallback is posted, so
                                // a later cancel of the progress dialog finds no task to cancel.
                                pendingTrackTask = null;
                                pendingTrackItem = null;

                                if (mainHandler != null) {
                                    // Main thread
                                    mainHandler.post(new Audio320856ShowTrackInfoRunnable(this, item));
                                }
                            }
                        }
                        else {
                            FileInfoTask task = new FileInfoTask(requestComplete);
                            pendingTrackTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // Without a pending item, Audio320856UnableToGetTrackInfoRunnable is posted to the main thread
                    // instead of starting a task.
                    if (mainHandler != null) {
                        // Main thread
                        mainHandler.post(new Audio320856UnableToGetTrackInfoRunnable(this));
                    }
                }
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and then reused; removeDialog(3) in the cancel
        // handler and in showTrackInfo forces a fresh progress dialog next time.
        Dialog dialog;
        switch (id) {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch and clears the pending
                // item, so no info dialog appears afterwards.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (pendingTrackTask != null) {
                                    pendingTrackTask.cancel(true);
                                    pendingTrackTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(3);
                                }
                            }
                        }
                );

                dialog = progressDialog;
                break;

            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // OK and cancel both clear showingTrackInfo, so a later save does
                                // not record the dialog as open.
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
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }


    // ----------------------------------------------------------------------------
    // Methods

    private void syncPlaylist(Playlist servicePlaylist) {
        // Gives the service servicePlaylist while keeping the service's current track and playback
        // state; callers pass the newly loaded or expanded list.
        AudioService service = audioService;
        if (service == null || servicePlaylist == null) {
            return;
        }
        Playlist serviceList = service.getPlaylist();
        if (serviceList != null) {

            Playlist.checkState();

            // When the service's list differs from ours and is not the same list as the new one,
            // the service keeps its own list and nothing is replaced.
            if (!serviceList.matches(playlist)) {
                if (! serviceList.isSameAs(servicePlaylist)) {
                    return;
                }

                // Current item may have changed.
                int index = serviceList.getCurrentIndex();
                // The index is looked up again when the service's current item does not sit at its
                // recorded index in the new list. A lookup by item is tried first, then by URI.
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), service.getCurrentItem())) {
                    AudioItem item = service.getCurrentItem();
                    if (item != null) {
                        index = servicePlaylist.indexOf(item);
                        if (index == -1) {
                            index = servicePlaylist.indexOfUri(item.uri);
                        }
                    }
                    else {
                        index = -1;
                    }
                }

                // An index of -1 or one out of range leaves the new list's current index as it
                // was.
                if (servicePlaylist.isValidIndex(index)) {
                    servicePlaylist.setCurrentIndex(index);
                }
            }

            // Make sure the state is carried over.
            servicePlaylist.playbackState = service.getPlaybackState();
        }

        // Every place in this class that hands a list to the service also resets startIndex to 0.
        service.setPlaylist(servicePlaylist);
        service.startIndex = 0;
    }

    // Called from the track info callbacks.
    static void showTrackInfo(Audio320856 audio, AudioItem item, TrackMetadata result) {
        audio.showTrackInfo(item, result);
    }

    // ----------------------------------------------------------------------------
    // A single Toast is reused so that a new message replaces the previous one.

    @Nullable
    private Toast toast = null;

    private void showToast(String message)
    {
        // Null or empty messages are ignored, so callers can pass optional text directly.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // The toast is created once with empty text and then reused with setText, so
                // quickly repeated messages replace each other instead of queueing.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }


    // ----------------------------------------------------------------------------
    // Theme and styles

    private int activeColor = -536870913;
    /**
     * Both colors keep this initial value only until applyThemeColors runs at the end of onCreate;
     * inactiveColor is always derived from activeColor there.
     */
    private int inactiveColor = -536870913;

    private void applyThemeColors(int color) {
        // For Color.WHITE the active color is taken from the toolbar theme's text color; if the
        // theme attribute is missing, activeColor keeps its previous value.
        if (color == Color.WHITE) {
            int stylesRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (stylesRes != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, stylesRes));
                activeColor = color;
            }
        }
        else {
            activeColor = color;
        }
        // The inactive color defaults to the active one and is replaced by the theme's secondary
        // color when the toolbar theme resolves.
        inactiveColor = activeColor;
        int stylesRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (stylesRes != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, stylesRes), activeColor);
        }

        // Transport buttons and time and title texts use the active color; the shuffle and repeat
        // indicators start inactive and are recolored by their update methods.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView track = (TextView) findViewById(R.id.track_title);
        if (track != null) {
            track.setTextColor(activeColor);
        }
        TextView current = (TextView) findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(activeColor);
        }

    }

    @Override
    protected void onToolbarSwatchReady(int primaryDarkColor, int color) {
        // A white swatch color is ignored for the background, so the control bar keeps its current
        // background in that case.
        if (primaryDarkColor != Color.WHITE) {
            toolbarColor = primaryDarkColor;
            // The control bar root is looked up by the stub's id and must be a LinearLayout for
            // the cast to succeed.
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        // Foreground colors are re-applied from the swatch so they stay readable on the new
        // background; white again falls back to the theme.
        applyThemeColors(color);
    }


    // ------------------------------------------------------------------------
    // Helpers

    private String getTypeLabel(int type) {
        // Maps a RingtoneManager type to its user-facing label; any other type throws
        // IllegalArgumentException, so callers pass only ringtone, notification or alarm.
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

    private boolean canWriteSettings() {
        // Below API 23 there is no runtime check for writing system settings, so the result is
        // true.
        boolean canSet = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canSet = Settings.System.canWrite(this);
        }
        return canSet;
    }

    private boolean isPhoneAvailable() {
        // A missing telephony service counts as available; only PHONE_TYPE_NONE, a device without
        // a phone radio, makes ringtone setting unavailable.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void requestRingtonePermission(int type, int index) {
        // Codes 1, 2 and 3 (ringtone, notification, alarm) double as permission request codes, so
        // onRequestPermissionsResult can tell the sound type from the code alone.
        permissionRequestCode = type;
        // The track index is stored because the permission result arrives later in a separate
        // callback.
        pendingTrackIndex = index;
        // Check if we have permission to write to storage.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system suggests an explanation, the request is made only after the user
            // confirms; declining or cancelling clears the pending type and index.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio320856.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            // Permission has already been granted by the user.
            // Set the ringtone as requested.
            switch (type) {
                // With storage permission already granted, the sound is set at once and the
                // pending fields are cleared since no callback will follow.
                case 1:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Opens the system screen for this package's write-settings permission; its result returns
     * through onActivityResult with code 50, which then continues with the storage permission.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        permissionRequestCode = type;
        pendingTrackIndex = index;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.evnelia.moba.ml.yuassana"));
                                startActivityForResult(intent, PERMISSION_REQUEST_CHANGE_SYSTEM_SETTINGS);
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void showConfirmDialog(String text, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener serves the OK and Cancel buttons and tells them apart by the which
        // value; back or outside touches go to cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, confirmListener)
                .setNegativeButton(android.R.string.cancel, confirmListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayButtons(boolean isPlaying) {
        // The pause button shows only when playback is on and the service is playing this
        // playlist; otherwise the play button shows. Example: service playing another list gives
        // whichOne 0, so play is visible.
        int whichOne = isPlaying && isPlayingCurrentPlaylist() ? 1 : 0;

        // Play button
        if (playButton == null) {
            // Looked up again when null because onCreate may have run before the control bar was
            // inflated.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (whichOne != 0) {
                // Don't block touch events if hidden
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (whichOne != 0) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                // Don't block touch events if hidden
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        AudioService service = audioService;
        // False while unbound or before a playlist exists; true only when the service's list is
        // the same playlist as the one displayed.
        return service != null
                && playlist != null
                && playlist.isSameAs(service.getPlaylist());
    }

    private boolean isReadableFile(String fileName) {
        // A file is readable only while the cache service is bound, the name is non-empty and the
        // path the cache service maps it to exists on disk.
        return audioCacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    private static boolean shouldUpdatePlaybackUi() {
        return true;
    }

    private static boolean canSetProgressOnReady() {
        return false;
    }

    private static boolean shouldUpdateNowPlayingText() {
        return true;
    }

    /**
     * Each of these four helpers returns a constant, so setAutoPlay(isAutoStartEnabled()) passes
     * false.
     */
    private static boolean isAutoStartEnabled() {
        return false;
    }

    // ----------------------------------------------------------------------------
    // Methods

    private void setTrackTitle(String title) {
        // statusText records the last title so it can be saved, restored and compared with
        // no_track by the receivers and updatePlaybackUi.
        statusText = title;
        if (trackTitleView == null) {
            // The view is re-found lazily because onStop and playTrack set trackTitleView to null.
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Without a list view there is nothing to show, so the adapter and auto-play steps are
     * skipped.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity as its click and context-menu
            // listener; later calls only swap in the current playlist.
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio320856)
            );
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null){
            // Scrolls back to the first fully visible row saved by savePlaybackState; 0 when
            // nothing was saved.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        AudioService service = audioService;
        if (playlist != null && service != null) {
            // Auto-play needs both a playlist and a bound service; otherwise the request stays
            // pending for onServiceConnected.
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSameAs(service.getPlaylist());
                // The requested track starts only if the service is stopped, or paused on a
                // different list. Example: AutoPlayTrack 3 while the service plays this list
                // leaves playback alone but still clears the request.
                if (service.isStopped()
                        || service.isPaused() && !isSame) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean isSame = playlist.isSameAs(service.getPlaylist());
                if (service.isStopped()
                        || service.isPaused() && !isSame) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private void startLoadPlaylist(long maxAgeMilliSecs) {
        // Asks the playlist manager service to read the saved JSON playlist; the answer returns as
        // a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent intent = new Intent(
                "com.evnelia.moba.ml.yuassana.Audio320856.PlaylistManager.action.LOAD",
                null,
                this,
                Audio320856_PlaylistManager.class
        );
        intent.putExtra(
                "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME",
                "Audio320856_playlist.json"
        );
        // The manager receives the maximum acceptable age of the saved file, chosen by onCreate or
        // onRestart.
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    private void startPlaylistExpand() {
        // The application context is used for this intent, unlike the load intent, which uses the
        // activity.
        Intent intent = new Intent(
                "com.evnelia.moba.ml.yuassana.Audio320856.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio320856_PlaylistManager.class
        );

        // The playlist is built here and handed to the manager through a static field.

        Context context = this;

        // Unlike onCreate, no resource arrays are attached here; their ids travel as intent extras
        // for the manager to expand.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.key = "Audio320856/playlist_771580_688754_320856";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();

        expander.id = getClass().getName();

        // The base playlist must be in the shared slot before startService, because the manager
        // takes it from there rather than from the intent.
        Audio320856_PlaylistManager.setSharedPlaylist(expander.build());

        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID", R.array.Audio320856_track_files);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio320856_track_titles);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio320856_track_descriptions);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio320856_track_types);
        intent.putExtra(
                "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME",
                "Audio320856_playlist.json"
        );
        // The manager saves after expanding, so the next launch can load the JSON instead of
        // expanding again.
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The spinner stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshAnimation();
    }


    private void setRingtoneFromItem(int index, int ringtoneType) {
        // Checks run in order: mounted external storage, a playlist, a valid index, a non-live
        // item, and a phone radio for ringtones; each failure shows a long toast and stops.
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            Playlist currentPlaylist = playlist;
            if (currentPlaylist != null) {
                AudioItem item = null;
                if (currentPlaylist.isValidIndex(index)){
                    item = currentPlaylist.getItem(index);
                }
                if (item != null) {
                    // Check if this is a stream.
                    if (item.source.isLive()) {
                        Toast toast = Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getTypeLabel(ringtoneType)
                                ),
                                Toast.LENGTH_LONG
                        );
                        toast.show();
                        return;
                    }
                    // Check if the phone is available, unless we're just setting
                    // the notification or alarm sound.
                    if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                            toast.show();
                            return;
                    }

                    // Confirmation will be provided by a broadcast from a service.

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // The item, its folder and the sound type are handed to SetRingtoneService,
                    // which does the file work and broadcasts RINGTONE_SET or ERROR.
                    intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                    intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    startService(intent);
                }
                else {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        }
        else {
            Toast toast = Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getTypeLabel(ringtoneType)
                    ),
                    Toast.LENGTH_LONG
            );
            toast.show();
        }
    }


    // ------------------------------------------------------------------------
    // Broadcast Receiver for playlist loading/expanding

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the manager's broadcasts; LOADED and EXPANDED share the same steps to
            // install the new list, and NOT_LOADED falls through to an expansion.
            String action = intent.getAction();
            if ("com.evnelia.moba.ml.yuassana.Audio320856.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old one: true when the service has no list or is using ours.
                boolean usingService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                // Preserve any settings the user has selected
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager leaves its result in the static slot; a null slot leaves the current
                // playlist in place.
                Playlist newPlaylist = Audio320856_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carries the service's current track and playback state into the new list
                    // before the adapter shows it.
                    syncPlaylist(playlist);

                    refreshAdapter();

                    updateModeIndicators();

                    // The loaded list is saved straight back, which also puts it into the shared
                    // slot for the manager.
                    savePlaylist();
                    if (usingService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    shouldUpdatePlaybackUi();
                    updatePlaybackUi();
                    canSetProgressOnReady();

                    // A paused service playing this list resumes the blinking time, since the UI
                    // was just rebuilt.
                    if (audioService != null
                            && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isAutoStartEnabled();
                }
            }
            else if ("com.evnelia.moba.ml.yuassana.Audio320856.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load chains into an expansion, whose result returns as
                // PLAYLIST_EXPANDED.
                startPlaylistExpand();
            }
            else if ("com.evnelia.moba.ml.yuassana.Audio320856.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean usingService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                // Preserve any settings the user has selected
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio320856_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    refreshAdapter();

                    updateModeIndicators();

                    if (usingService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isAutoStartEnabled();
                }
                // The spinner stops whether or not an expanded list was available in the shared
                // slot.
                stopRefreshAnimation();
            }
            else if ("com.evnelia.moba.ml.yuassana.Audio320856.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.evnelia.moba.ml.yuassana.Audio320856.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status extra must be the name of a PlaylistStatus constant, or valueOf
                    // throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Only an expansion error stops the spinner; saving and loading errors
                            // leave the UI unchanged.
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
     * Reads the fixed shared preferences file that holds the mode settings.
     * getPreferences(MODE_PRIVATE) is the per-activity file that holds the list position.
     */
    private SharedPreferences getPrefs () {
        return this.getSharedPreferences(
                "com.evnelia.moba.ml.yuassana.AudioActivity",
                Context.MODE_PRIVATE
        );
    }

    private void updateModeIndicators() {
        // Both indicators follow the saved preferences rather than the playlist's own fields.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        // SHUFFLE uses the active color; SEQUENTIAL and any other mode use the inactive color. The
        // SHUFFLE branch keeps whatever icon the indicator already shows.
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                    );
                    color = inactiveColor;
                    break;
                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                    );
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    color = activeColor;
                    break;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String whenSetText) {
        if (playlist != null) {
            // Turning shuffle on reshuffles the displayed list at once; turning it off only
            // records the mode.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            // The service's list gets the mode even when it is a different list from ours.
            serviceList.shuffleMode = shuffleMode;
            // Shuffle the service's copy only if it doesn't use the same tracks as ours.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !serviceList.hasSameOrder(playlist))) {
                serviceList.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);

        // The choice is written under PLAYLIST_MODE with commit, which writes synchronously before
        // returning.
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu selections pass null and show no toast; the indicator button passes a message.
        if (whenSetText != null && whenSetText.length() > 0) {
            showToast(whenSetText);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        // OFF shows the plain icon in the inactive color, ONE_TRACK the repeat-one icon in the
        // active color, ALL_TRACKS the plain icon in the active color; other modes return
        // inactive.
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (mode) {
                case ALL_TRACKS:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case OFF:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)
                    );
                    color = activeColor;
                    break;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String whenSetText) {
        // The service is told through its setter, while the displayed playlist's field is set
        // directly.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Saved under REPEAT_MODE so getRepeatMode and the next playlist built pick it up.
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (whenSetText != null && whenSetText.length() > 0) {
            showToast(whenSetText);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            // With no saved value the default is SEQUENTIAL; a saved name that is not a
            // ShuffleMode constant makes valueOf throw.
            String name =
                    preferences.getString
                            (
                                    "PLAYLIST_MODE",
                                    Playlist.ShuffleMode.SEQUENTIAL.name()
                            );
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        // The fallback order is the displayed playlist, then the service, then SEQUENTIAL; it
        // applies only when no preferences object is returned.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            // With no saved value the default is OFF, and the same fallback order as
            // getShuffleMode applies.
            String name = preferences.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()
            );
            mode = Playlist.RepeatMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // RecyclerView.NO_POSITION, returned for example when no row is fully visible, is
            // stored as 0 so refreshAdapter always gets a valid scroll target.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            // Uses the per-activity preferences file, separate from the mode file returned by
            // getPrefs.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString(
                                "playerState",
                                playlist.playbackState.name()
                        );
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist() {
        // Ask the playlist manager to save the expanded playlist.
        Intent intent = new Intent(
                "com.evnelia.moba.ml.yuassana.Audio320856.PlaylistManager.action.SAVE",
                null,
                this,
                Audio320856_PlaylistManager.class
        );
        // Saved under the same file name that startLoadPlaylist reads, so the next load finds it.
        intent.putExtra(
                "com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME",
                "Audio320856_playlist.json"
        );
        // The shared slot is filled before the service starts so the manager saves the current
        // list.
        Audio320856_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    private void stopBlinking() {
        // Blinking stops only when the timer and the time view both exist, and the view is left
        // visible.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            // blinkTimer invokes the toggling runnable defined near the end of this class while
            // started.
            blinkTimer.start();
        }
    }

    private void resetSeekBar() {
        // The seek bar is looked up again because onStop clears the field.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        // The elapsed time is reset to "0:00" even when no seek bar exists.
        setCurrentTime("0:00");
    }


    private void stopRefreshAnimation() {
        MenuItem refreshItem = refreshMenuItem;
        if (refreshItem != null) {
            // Collapsing the action view ends the refresh spinner shown by startRefreshAnimation.
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Cleared so a menu rebuilt later does not restart a spinner for an expansion that already
        // ended.
        progressOnReady = false;
    }

    private void startRefreshAnimation() {
        MenuItem refreshItem = refreshMenuItem;
        // Example: in onCreate the menu is not built yet, so refreshMenuItem is null,
        // progressOnReady becomes true, and onCreateOptionsMenu starts the spinner once the item
        // exists.
        boolean setProgressOnReady = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            setProgressOnReady = false;
        }
        progressOnReady = setProgressOnReady;
    }

    private void updatePlaybackUi() {
        // Re-found on every call because onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            AudioService service = audioService;
            // The seek bar is live only while the service plays this playlist; otherwise
            // everything resets to zero, no_track and a disabled bar.
            if (service != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (service.hasTrack()) {
                    int duration = service.getDuration();
                    // The bar's maximum is the service duration, so progress and seek positions
                    // share its units.
                    seekBar.setMax(duration);

                    // The title comes from the service only when none is shown yet or it still
                    // reads no_track, so an error message or other text set by a receiver is kept.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(service.getNowPlayingText());
                    }

                    String timeText;
                    int position = service.getPosition();
                    // A position of -1 is treated as no position and shown as 0 and "0:00"; a
                    // duration of -1 is handled the same way for the total time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);

                    duration = service.getDuration();
                    timeText = "0:00";
                    if (duration != -1) {
                        timeText = TimeFormatter.format(duration);
                    }
                    setTotalTime(timeText);

                    if (service.isPlaying()) {
                        // progressUpdater then refreshes the position each second and stops
                        // rescheduling itself once the service stops playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only when the service plays this list;
                        // the elapsed text follows the thumb in either case.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar sb) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar sb) {
                    }
                });

                // Buttons
                updatePlayButtons(service.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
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

    private void playTrack(int index) {
        if (playlist != null) {
            // The playlist's current index is set first so the row highlight and the service agree
            // on the track.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            // The row item is taken from the adapter by the same index used for the playlist.
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                // The service receives this playlist and auto-play off before the play intent is
                // sent, so it starts the chosen track rather than a saved one.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass()
                );
                // The track index travels with the play intent; the service reads it together with
                // the list just handed over.
                intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing the cached title view makes the next setTrackTitle look it up again.
                trackTitleView = null;

                // When the bind is not done yet, onServiceConnected refreshes the UI; otherwise
                // the UI is refreshed immediately.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }


    // ------------------------------------------------------------------------

    private static String getEventKey() {
        // Gives "audio_event", the lower-cased type name plus a fixed suffix.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio320856_activity_title);
    }

    // ------------------------------------------------------------------------
    // Playlist item callbacks

    @Override
    public void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventKey();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Group ids encode the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
        // the item id carries the track index; onContextItemSelected decodes both.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track-info entry is added only when the item exists, since it needs the
                // item's data.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, matching the check in
            // setRingtoneFromItem.
            if (ringtoneAllowed && isPhoneAvailable()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // ----------------------------------------------------------------------------
    // Permission request

    private static final int PERMISSION_REQUEST_CHANGE_SYSTEM_SETTINGS = 50;

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResult) {
        // Request codes 1 to 3 are the sound types passed by requestRingtonePermission; only a
        // granted first result sets the sound for the stored index.
        switch (requestCode) {
            case 1:
                if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResult);
                break;
        }
        // The pending type and index are cleared after every result, including those passed to the
        // base class, so a stale request cannot be replayed.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CHANGE_SYSTEM_SETTINGS:
                // After returning from the settings screen, the storage permission step follows
                // only if writing settings is now allowed and a request is still pending.
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                        // This may ask for storage permission in turn, and its own result ends in
                        // onRequestPermissionsResult.
                        requestRingtonePermission(permissionRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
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
        // Null views are ignored; the rest dispatch on id to the transport, shuffle and repeat
        // controls.
        if (view == null){
            return;
        }
        switch (view.getId()) {
            case R.id.play:
                AudioService service = audioService;
                if (service != null) {
                    // Play hands the displayed list to the service and plays its current index, or
                    // index 0 when there is no playlist.
                    service.setPlaylist(playlist);
                    service.startIndex = 0;
                    Intent intent = new Intent(
                            service.getPlayAction(),
                            null,
                            this,
                            service.getClass()
                    );
                    intent.putExtra(
                            "com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0
                    );
                    intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventKey();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
                break;
            case R.id.next:
                // Next skips inside the service only when it plays this list; otherwise the local
                // current index advances and the rows redraw without playing anything.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getSkipAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
                break;
            case R.id.prev:
                // Previous follows the same rule: rewind in the service for this list, otherwise
                // move the local index back.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getRewindAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
                break;
            case R.id.indicator_shuffle:
                String whenSetText;
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE using the saved mode
                // and shows a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    whenSetText = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, whenSetText);
                }
                else {
                    whenSetText = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, whenSetText);
                }
                break;
            case R.id.indicator_repeat:
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; any
                // other mode returns without changing anything.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song)
                        );
                        break;
                    default:
                        return;
                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs)
                        );
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off)
                        );
                        break;
                }
                break;
        }
    }

    // ------------------------------------------------------------------------
    // Track info

    boolean showingTrackInfo;

    // True unless the URI is the one stored as the last bad one.
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    private void showTrackInfo(final AudioItem item, final TrackMetadata result) {
        // Clearing the pending fields first means a later cancel of the progress dialog finds
        // nothing to cancel.
        pendingTrackTask = null;
        pendingTrackItem = null;
        if (mainHandler != null) {
            // The dialog work is posted to mainHandler, which belongs to the thread that
            // constructed the activity, so the callbacks need not run on that thread.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next info request
                    // creates a fresh one.
                    removeDialog(3);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) triggers onPrepareDialog, which copies the fields set by
                    // setTrackInfo into the dialog view.
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, TrackMetadata result) {
        String resultText;
        // Empty metadata is detected by identity with TrackMetadata.empty(), so only that shared
        // instance counts as empty.
        if (result != null && result != TrackMetadata.empty()) {
            String title = result.getStreamTitle();
            String newline = System.getProperty("line.separator");
            // Example: item title "Radio" and stream title "Song" give "Radio", a blank line, then
            // "Song"; an empty stream title leaves just "Radio".
            if (title.length() > 0) {
                title = item.title + newline + newline + title;
            }
            else {
                title = item.title;
            }
            trackTitle = title;
            // The stream section lists online status, current and unique listeners, peak, maximum
            // and bitrate, each on its own line.
            resultText =
                    getString(
                            result.online != 0
                                    ? R.string.metadata_status_online
                                    : R.string.metadata_status_offline
                    ) + newline
                            + getString(
                            R.string.metadata_current_listeners,
                            result.currentListeners,
                            result.uniqueListeners
                    ) + newline
                            + getString(R.string.metadata_peak_listeners, result.peakListeners) + newline
                            + getString(R.string.metadata_max_listeners, result.maxListeners) + newline
                            + getString(R.string.metadata_bitrate, result.bitrate)
            ;
        }
        else {
            // Without metadata the stream section is empty, so onPrepareDialog hides it.
            trackTitle = item.title;
            resultText = "";
        }
        trackShoutcast = resultText;
        // Artist, album and year are always blank here, so their dialog sections stay hidden.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    // ------------------------------------------------------------------------
    // Menu

    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner was requested before the menu item existed; saved in the bundle
     * so the request survives recreation.
     */
    private boolean progressOnReady;
    /**
     * True for expandable playlists; decides whether the refresh menu item is kept.
     */
    private boolean needRefreshAction;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled the share item is forced onto the toolbar with its icon;
        // otherwise it is removed.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // For plain resource playlists there is nothing to refresh, so the item is removed and
        // refreshMenuItem is cleared.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a spinner requested before the menu existed.
            if (progressOnReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked submenu entries reflect the saved modes each time the menu opens, so changes
        // made with the indicator buttons show up.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                int itemId;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL){
                    itemId = R.id.shuffle_mode_off;
                }
                else {
                    itemId = R.id.shuffle_mode_on;
                }
                MenuItem item = shuffleMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                // OFF is the default checked entry; ONE_TRACK and ALL_TRACKS select their own
                // entries.
                int itemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatMenu.findItem(itemId);
                if (item != null) {
                   item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // handled tracks whether this switch consumed the item; unhandled items go to the base
        // class, and false is returned only if it also declines.
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                // This item only shows a toast and never scrolls the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first because refreshAdapter scrolls back to it
                // when the expanded list arrives.
                savePlaybackState();
                startPlaylistExpand();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                // Repeat entries need a playlist; without one they are left for the base class.
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Shuffle entries apply the mode and still pass the item on to the base class.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.share:
                String shareText = "";
                AudioService service = audioService;
                // When the service has a track, its now-playing text is used unless empty or
                // no_track; a remote current item adds its URI after a space.
                if (service != null && service.hasTrack()) {
                    String nowPlayingText = service.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
                        shareText = nowPlayingText;
                    }
                    AudioItem currentItem = service.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        String uri = currentItem.uri;
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Falls back to a listening_to text built from the app name when nothing else was
                // found.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }

                // A plain-text ACTION_SEND lets the user pick any app that accepts shared text.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(intent);
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Scroll offset of the info dialog, saved and restored across recreation and applied after its
     * text is set.
     */
    int trackInfoScrollY;

    /**
     * Texts shown by the info dialog; setTrackInfo writes them and onSaveInstanceState stores
     * them.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * Item whose info is being fetched; set before showDialog(3) and cleared when the result is
     * shown or the fetch is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Running fetch task, cancelled by the progress dialog's cancel and by onDestroy.
     */
    TrackInfoTask pendingTrackTask;
    /**
     * Compared by isNewBadHtml to skip metadata requests for that URI; volatile makes a write from
     * another thread visible to the main thread.
     */
    volatile String lastBadHtml;
    private View trackInfoView;


    // ----------------------------------------------------------------------------
    // Broadcast Receivers

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * A non-null receiver field means it is registered; onStop unregisters and clears each one so
     * onStart can register it again.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;


    // ----------------------------------------------------------------------------
    // Members
    private ImageButton pauseButton;
    /**
     * Cached views; the title view and seek bar are cleared in onStop and re-found on demand.
     */
    private ImageButton playButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * -1 means no permission flow is underway; both are set together and cleared together.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Displayed list; it may be replaced by the service's own instance on connect, or by the
     * manager's result broadcast.
     */
    private Playlist playlist;
    private boolean playlistExpandable;
    /**
     * When true, refreshAdapter or onServiceConnected plays track 0 and then clears it.
     */
    private boolean autoPlayPending;

    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, saved under "StatusText" in the bundle.
     */
    private String statusText;

    /**
     * serviceBound is set once the connection arrives; serviceBinding is set when bindService is
     * called and stays set until onStop. Together they prevent a second bind and decide whether
     * onStop unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;


    private AudioService audioService;
    /**
     * On connect the UI is refreshed first, then the playlists are reconciled, then any pending
     * auto-play runs and the indicators are updated.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef, so no interprocess interface is
            // needed.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();
            canSetProgressOnReady();

            if (audioService != null
                    && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // When the service already holds this same playlist, its instance becomes ours
                    // so row states and the current index come from the service.
                    if (playlist.isSameAs(serviceList)) {
                        // The service has resumed a saved playlist, so use it.
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(isAutoStartEnabled());
                        isAutoStartEnabled();

                        // Make the adapter use the service's playlist.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else {
                    // Initial state
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(isAutoStartEnabled());
                }
                isAutoStartEnabled();

                // A pending auto-play that waited for the bind runs now.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };


    /**
     * Set while cacheServiceConnection is connected; the cache service is used for download
     * actions and readable-file checks.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    @SuppressWarnings("FieldCanBeLocal")
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // On connect the cache service switches to the shared data file and then loads this
            // activity's cache file.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadCache("Audio320856_cache.dat");
            isAutoStartEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The cache session handle is dropped on disconnect because it belongs to the lost
            // connection.
            cacheItemHandle = null;
            isAutoStartEnabled();
        }
    };

    private CacheSession cacheItemHandle;

    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity must be assigned before execute, since doInBackground reads the playlist
         * and both services through it.
         */
        Audio320856 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            // Reconciles each playlist item's cache record with the files on disk and the
            // service's current track, returning whether any record changed.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // allowCaching decides whether cached files count as usable; networkAvailable
                // decides whether queued downloads may resume.
                boolean allowCaching = NetworkUtils.isCacheAllowed();
                boolean networkAvailable = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When the service plays another list, AudioItem.empty() stands as the playing
                    // item so no row counts as the current track.
                    boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playingItem = playing
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    changed = false;
                    // The loop stops early once onStop cancels the task.
                    for (int index = 0; index < playlistSize && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentTrack = item.matches(playingItem);
                            if (activity.audioCacheService.isItemReady(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A record flagged as cached loses its flag when caching is
                                // disallowed or its file is gone.
                                if (cacheItem.cached) {
                                    boolean fileIsReady = allowCaching
                                            && activity.isReadableFile(cacheItem.fileName);
                                    if (!fileIsReady) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileIsReady = allowCaching
                                            && activity.isReadableFile(cacheItem.fileName);
                                    if (fileIsReady) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // downloadState is the state read before any update in this pass,
                                // so the checks below use the old state.
                                CacheItem.CacheState downloadState = cacheItem.state;
                                if (networkAvailable && downloadState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        // Continue downloading a queued item.
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((downloadState == CacheItem.CacheState.PLAYING
                                        || downloadState == CacheItem.CacheState.STREAMING)
                                        && (!playing || !currentTrack)) {
                                    // A cached item that is no longer the current track is stopped.
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and no change in any other
                            // state.
                            if (playing && currentTrack) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    state = activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING;
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemState(uri, state);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file checks run; records that are already correct
                    // are skipped with continue so changed reflects real updates.
                    int playlistSize = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < playlistSize && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isItemReady(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean fileIsReady = allowCaching
                                            && activity.isReadableFile(cacheItem.fileName);
                                    if (fileIsReady) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean fileIsReady = allowCaching
                                            && activity.isReadableFile(cacheItem.fileName);
                                    if (fileIsReady) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The result is boxed because the task is declared with raw Object types.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object updated) {
            Boolean changed = (Boolean) updated;
            // Rows are redrawn only when the task was not cancelled and some record changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // ----------------------------------------------------------------------
    // Blinker
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    // Each time BlinkTimer invokes this runnable the elapsed time alternates
                    // between visible and invisible; nothing flips while the view is missing.
                    if (Audio320856.this.currentTimeView != null) {
                        if (blinkVisible) {
                            Audio320856.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        else {
                            Audio320856.this.currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );
    /**
     * The visibility to apply on the next tick; starting false means the first tick hides the
     * time.
     */
    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed, so it posts to that thread's looper; used for
     * dialog work coming from fetch callbacks.
     */
    private final Handler mainHandler = new Handler();
    private int displayRotation = -1;
    private boolean retainedInstance;

    // --------------------------------------------------------------
    // Progress updater
    private int autoPlayTrack = -1;

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Refreshes the seek bar and elapsed time from the service and reschedules itself one
            // second later only while the service is playing.
            AudioService myService = audioService;
            if (myService != null) {
                SeekBar bar = seekBar;
                if (bar != null) {
                    int position = myService.getPosition();
                    String timeText;
                    // A position of -1 is shown as "0:00".
                    if (position != -1) {
                        bar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    }
                    else {
                        bar.setProgress(position);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);
                    if (myService.isPlaying()) {
                        bar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    canSetProgressOnReady();
                }
            }
        }
    };
    /**
     * These flags gate both the context-menu entries and their handlers; shareMenuEnabled gates
     * the toolbar share item.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;

    /**
     * Background cache reconciliation, cancelled and cleared in onStop.
     */
    CacheSyncTask syncTask;


    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);
        // Binding starts the service with the START action; the flags stop a second bind if
        // onStart runs again before onStop.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.evnelia.moba.ml.yuassana.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, matching onStop, which
        // unregisters and clears it.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED");
            filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED");
            filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED");
            filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evnelia.moba.ml.yuassana.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evnelia.moba.ml.yuassana.Audio320856.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evnelia.moba.ml.yuassana.Audio320856.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evnelia.moba.ml.yuassana.Audio320856.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evnelia.moba.ml.yuassana.Audio320856.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evnelia.moba.ml.yuassana.Audio320856.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Before the bind completes this may show the disabled, no_track state; onServiceConnected
        // refreshes again.
        updatePlaybackUi();
    }


    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding
        // it, so two saves are not started at once.
        if (playlistExpandable && !Audio320856_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbind from the service
        if (serviceBound || serviceBinding) {
            // Unbinding after a bind that has not connected yet is covered by the serviceBinding
            // flag.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null){
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Blinking stops and view references are dropped so nothing updates views while stopped.
        stopBlinking();
        trackTitleView = null;

        seekBar = null;

        // This also clears progressOnReady, so an expansion still running does not show a spinner
        // after restart unless onRestart starts another one.
        stopRefreshAnimation();
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list scroll position and playback state each time the activity leaves the
        // foreground.
        savePlaybackState();
        retainedInstance = false;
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
    public void onSaveInstanceState(Bundle outState) {
        // Keys match the ones read back in onCreate, including the "LastBad7Html" spelling.
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is captured only while the info dialog is showing; otherwise the
        // stored field value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressOnReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad again when the base class reports a delayed ad load.
        AdHelper.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout)
        );
    }

    @Override
    protected void onDestroy() {
        // A fetch still running at destroy is cancelled so its callback does not try to show a
        // dialog on a dead activity.
        if (pendingTrackTask != null) {
            pendingTrackTask.cancel(true);
            pendingTrackTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are revisited on restart; resource-built lists stay as they are.
        if (playlistExpandable) {
            AdHelper.refresh();

            // An EXPANDED status starts another expansion; SAVED reloads the saved file if it is
            // under a day old; other statuses do nothing.
            PlaylistStatus status = Audio320856_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // Reload the saved playlist if it is less than one day old.
                long maxAgeMilliSecs = DateUtils.DAY_IN_MILLIS;
                startLoadPlaylist(maxAgeMilliSecs);
            }
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set by the menu builder; -1 goes to the base class.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info records the pending item and shows the progress dialog, whose onPrepareDialog
        // starts the fetch.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    audioItem.source.isLive();
                    pendingTrackItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        Intent intent = null;
        AudioService myService;
        switch (groupId) {
            case 1:
                // Set as ringtone
                if (ringtoneAllowed) {
                    // Writing system settings is secured first; when that is already allowed, the
                    // storage permission step follows.
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, index);
                    }
                    else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                return true;
            case 2:
                // Set as notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, index);
                    }
                    else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                return true;
            case 3:
                // Set as alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, index);
                    }
                    else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                return true;
            case 4:
                // Share
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Builds share text for the chosen item with buildNowPlayingText,
                            // falling back to the app-name text when it is empty.
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else {
                            Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                    else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        // A fresh request code per PendingIntent keeps separate download-and-play
                        // requests from replacing each other, since PendingIntent matching ignores
                        // extras.
                        int requestCode = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String trackTitle = audioItem.title;
                        Intent playIntent = new Intent(
                                "com.evnelia.moba.ml.yuassana.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class
                        );
                        playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra(
                                "com.evnelia.moba.ml.yuassana.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio320856_PlaylistManager.getActionPrefix()
                        );
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TITLE", trackTitle);
                        }

                        // The play intent also carries a PendingIntent that reloads this playlist,
                        // so the service can restore the list before playing the downloaded track.
                        Intent loadPlaylistIntent = Audio320856_PlaylistManager.createLoadIntent(
                                this,
                                "Audio320856_playlist.json"
                        );
                        playIntent.putExtra(
                                "com.evnelia.moba.ml.yuassana.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this,
                                        IdGenerator.next(),
                                        loadPlaylistIntent,
                                        0
                                )
                        );
                        PendingIntent autoDownloadAndPlayIntent =
                                PendingIntent.getService(
                                        this,
                                        requestCode,
                                        playIntent,
                                        0
                                );
                        // Without a PendingIntent the download is not started and the user sees an
                        // error toast.
                        if (autoDownloadAndPlayIntent == null) {
                            Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                            toast.show();
                            return true;
                        }
                        // A bound cache service receives the request directly; otherwise a
                        // DOWNLOAD intent starts it with the same URI and auto-play intent.
                        if (audioCacheService != null) {
                            audioCacheService.download(
                                    audioItem.uri,
                                    false,
                                    true,
                                    autoDownloadAndPlayIntent
                            );
                        }
                        else {
                            intent = new Intent(
                                    "com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class
                            );
                            intent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", true);
                            intent.putExtra(
                                    "com.evnelia.moba.ml.yuassana.extra.AUTOPLAY_INTENT",
                                    autoDownloadAndPlayIntent
                            );
                            startService(intent);
                        }
                        // Only this path and the play entries reach the analytics calls at the
                        // end; the other branches return earlier.
                        break;
                    }
                }
                return true;
            case 12:
                // Download only
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        // Download-only uses the same direct-or-intent rule with auto-play off,
                        // and skips live or non-downloadable items.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                        else {
                            intent = new Intent(
                                    "com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class
                            );
                            intent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            case 13:
                // Cancelling needs a bound cache service; without one nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            case 14:
            case 15:
                // Both play entries start the chosen track through playTrack.
                playTrack(index);
                break;
            case 16:
                // Pause
                myService = audioService;
                // Pause and stop act only when the service plays this list and the chosen row is
                // its current track.
                if (myService != null && playlist != null
                        && playlist.isSameAs(myService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    myService.startIndex = 0;
                    myService.setAutoPlay(false);
                    intent = new Intent(myService.getPauseAction(), null, this, myService.getClass());
                    startService(intent);
                }
                return true;
            case 17:
                // Stop
                myService = audioService;
                if (myService != null && playlist != null
                        && playlist.isSameAs(myService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    myService.startIndex = 0;
                    myService.setAutoPlay(false);
                    intent = new Intent(myService.getStopAction(), null, this, myService.getClass());
                    startService(intent);
                }
                return true;
            case 18:
                // Go to beginning
                myService = audioService;
                if (myService != null && playlist != null) {
                    boolean isRestart = false;
                    // For the current track the service seeks to 0 and the stored progress is
                    // reset; for other tracks only the stored progress is reset, which requires
                    // the cache service.
                    if (playlist.isSameAs(myService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        myService.startIndex = 0;
                        myService.setAutoPlay(false);
                        myService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        isRestart = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        isRestart = true;
                    }
                    // Rows redraw only when some progress was actually reset.
                    if (isRestart) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                // Delete download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Deletion goes to the bound cache service directly, or through a DELETE
                        // intent when unbound.
                        String fromUri = audioItem.uri;
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(fromUri);
                        }
                        else {
                            intent = new Intent(
                                    "com.evnelia.moba.ml.yuassana.AudioCache.action.DELETE",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class
                            );
                            intent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", fromUri);
                            startService(intent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        // Reached only after a download-and-play request or a play entry.
        getEventKey();
        getActivityTitleForAnalytics();

        return true;

    }
}

// ======================================================================== //
