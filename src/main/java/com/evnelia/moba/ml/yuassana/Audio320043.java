/*
 * Shows an audio playlist in a RecyclerView and controls playback through a bound AudioService,
 * mostly by sending it action intents. The shuffle and repeat modes are kept in shared
 * preferences. In onCreate the playlist is either built directly from string-array resources or
 * requested from the Audio320043_PlaylistManager service, which answers with local broadcasts.
 * PlaylistManagerReceiver takes the loaded or expanded list, syncs it with the audio service and
 * rebinds the adapter. onStart binds the service and registers three local receivers, and onStop
 * saves an expandable list and undoes the rest. Context-menu actions cover ringtones, sharing,
 * track-info dialogs and cache downloads, and isPlayingCurrent decides whether a control is sent
 * to the service or only moves the list's cursor.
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
 * The activity is its own listener for the transport buttons and also the adapter's item-click and
 * context-menu callback, so PlaylistAdapter reports row positions back through onItemClick and
 * onCreateItemContextMenu.
 */
public class Audio320043 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean firstRun = true;
    /**
     * Static, so a single helper is shared by every instance of this activity; isParentReachable
     * is its only use here.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * -1 means not yet read. onCreate fills it once from AppInfo.getAccentColor, and it is passed
     * to AppInfo.getAppName when the fallback share text is built.
     */
    int seed = -1;

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio320043_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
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
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // This request code comes back from the system write-settings screen opened by
        // requestWriteSettingsPermission. The grant is checked again with canWriteSettings instead
        // of reading resultCode.
        if (requestCode == REQCODE_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                // The -1 checks stop a late result from acting after a dialog cancel or an earlier
                // callback has already cleared the pending request. Resuming goes on to the
                // storage-permission stage for the same type and row.
                if (permRequestType != -1 && permTrackIndex != -1)
                    setRingtoneWithPermission(permRequestType, permTrackIndex);
            }
            else
            {
                permRequestType = -1;
                permTrackIndex = -1;
            }
        }

        // Runs for every request code, so the base class still sees results this method does not
        // handle.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Background colour of the toolbar swatch, also painted behind the music controls. It stays
     * unset until a swatch with a real colour arrives.
     */
    private int toolbarColor;

    @Override
    protected void onToolbarSwatchReady(int background, int body)
    {
        // -1 means the swatch has no background colour, so the controls keep their current
        // background.
        if (background != -1)
        {
            toolbarColor = background;
            LinearLayout mc = findViewById(R.id.music_controls);
            if (mc != null)
                mc.setBackgroundColor(toolbarColor);
        }

        // Passing body to applyTheme recolours the controls with the swatch body colour. If body
        // is -1, applyTheme falls back to the toolbar theme's text colour.
        applyTheme(body);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            // A single listener handles every transport and mode button and tells them apart by
            // view id.
            int id = v.getId();

            if (id == R.id.play)
            {
                // With no bound service, a play click does nothing and shows no message.
                if (audioService != null)
                {
                    // The service gets this activity's playlist before the play intent, so the
                    // TRACK_INDEX extra points into the same list. startIndex is reset to 0 on
                    // every path in this file that hands the service a list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    // The action name comes from the service itself, and the intent names the
                    // service class explicitly, so startService delivers it to that service's
                    // onStartCommand.
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the list's current cursor rather than the first row, and falls back to
                    // 0 when there is no playlist.
                    i.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);

                    startService(i);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
            }
            else if (id == R.id.prev)
            {
                // If the service is on this same playlist (playing, paused or stopped), the rewind
                // goes to the service. Otherwise only the list cursor moves back and the rows are
                // redrawn so the highlight follows; no playback starts.
                if (isPlayingCurrent())
                {
                    Intent i = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(i);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next)
            {
                // Mirrors the previous-button logic. Without the service, the cursor advances with
                // reason MANUAL and only the list display changes.
                if (isPlayingCurrent())
                {
                    Intent i = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(i);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Shuffle button clicked, toggle the shuffle mode

                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat button clicked, toggle the repeat mode

                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Each click moves the mode one step around the cycle OFF, ONE_TRACK, ALL_TRACKS
                // and back to OFF. setRepeatMode persists the new mode and shows it as a toast.
                switch (repeatMode)
                {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * SEQUENTIAL, and any other mode, shows the plain shuffle drawable tinted with accentColor.
     * SHUFFLE keeps whatever drawable is set and only tints it primaryColor, so the active state
     * shows by colour alone.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);

        if (imageButton != null)
        {
            switch (shuffleMode)
            {
            case SEQUENTIAL:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies the mode to the service and to the local playlist, repaints the icon, and stores the
     * name under REPEAT_MODE, which getRepeatMode reads back. The menu paths pass a null message,
     * so they change the mode without a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String s)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        SharedPreferences sp = getPrefs();
        if (sp != null)
        {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null)
            {
                ed.putString("REPEAT_MODE", repeatMode.name());
                // commit writes to disk synchronously on the calling thread, unlike apply, so the
                // value is stored before this method returns.
                ed.commit();
            }
        }

        // A null or empty message skips the toast, while the mode change itself still applies.
        if (s != null && s.length() > 0)
            showToast(s);
    }

    /**
     * OFF shows the repeat drawable in accentColor, ONE_TRACK shows the repeat-one drawable in
     * primaryColor, and ALL_TRACKS shows the repeat drawable in primaryColor. Unknown values fall
     * back to the OFF look.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            switch (repeatMode)
            {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Keeps two lists in step: the activity's playlist and the list the service is currently on,
     * which may be a different object. The mode is then shown on the icon and persisted under
     * PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            // Each switch to SHUFFLE reshuffles the activity list. Switching to SEQUENTIAL only
            // changes the flag, and no reordering is called here.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist currentPlaying = null;
        if (audioService != null)
            currentPlaying = audioService.getPlaylist();

        if (currentPlaying != null)
        {
            currentPlaying.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's list is shuffled only when there is no activity list or when
                // hasSameOrder says its order differs from the activity list. This avoids
                // shuffling a list whose order already matches the one just shuffled.
                if (playlist == null || !currentPlaying.hasSameOrder(playlist))
                    currentPlaying.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences sp = getPrefs();
        if (sp != null)
        {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null)
            {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }

        // Called with a null toast from the options menu, so only button clicks produce a message.
        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * Returns true only for a non-null uri that differs from lastBadHtml. For example, with
     * lastBadHtml null and uri "u", the result is true; with lastBadHtml equal to "u", it is
     * false. onPrepareDialog uses this to decide whether to fetch live-stream metadata.
     */
    private boolean hasChanged(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    @Override
    public void onItemClick(int position)
    {
        // Ignores negative positions such as RecyclerView.NO_POSITION (-1) before they reach the
        // playlist.
        if (position < 0)
            return;

        // playTrack both moves the playlist cursor and sends the play intent to the service.
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Has to be set before onStart, which registers every receiver on this manager and always
        // runs after onCreate.
        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio320043_activity_title);

        // The stub in audio_main is replaced by the music_controls layout. The play, pause, prev
        // and next buttons looked up below only exist after this inflate.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the stub's own id, music_controls, on the inflated layout.
            // onToolbarSwatchReady looks the controls up by that id.
            viewStub.setInflatedId(View.NO_ID);

            // A null inflate result hides the stub rather than leaving an empty placeholder.
            if (viewStub.inflate() == null)
                viewStub.setVisibility(View.GONE);
        }

        // playButton and pauseButton are cached fields shared with updatePlayControls, so a lookup
        // done earlier is reused.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prev = findViewById(R.id.prev);
        if (prev != null)
            prev.setOnClickListener(this);

        ImageButton next = findViewById(R.id.next);
        if (next != null)
            next.setOnClickListener(this);

        ImageButton mShuffle = findViewById(R.id.indicator_shuffle);
        if (mShuffle != null)
            mShuffle.setOnClickListener(this);

        ImageButton mRepeat = findViewById(R.id.indicator_repeat);
        if (mRepeat != null)
            mRepeat.setOnClickListener(this);

        // Not null-checked: the rest of the activity calls getAdapter on recyclerView without a
        // guard, so audio_main must contain a recycler view.
        recyclerView = findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not change its own size, so
        // notifyDataSetChanged does not force a relayout of the RecyclerView itself.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Read once per instance; later onCreate calls on the same object keep the first value.
        if (seed == -1)
            seed = AppInfo.getAccentColor(this);

        // restore state
        boolean isGettingItemInfo = false;
        // Restores the keys written by onSaveInstanceState. The key strings must match that method
        // exactly, or the values silently come back as defaults.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A non-null item means a track-info fetch was in progress when the state was saved.
            // This stops the automatic stale-playlist refresh below.
            if (trackInfoItem != null)
            {
                isGettingItemInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved status text is shown again at once, so the title does not flash empty
            // before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            // These three flags decide whether the options menu built later has the refresh item
            // and whether its spinner starts.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The AutoPlayTrack extra is read only on a fresh launch. After recreation it is ignored,
        // so rotating the screen does not restart playback; -1 means no track.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared on every creation; only a true value makes updateList or onServiceConnected play
        // from row 0.
        autoPlayPending = false;

        // If the manager is not already loading, an expandable list is requested from it, and the
        // result arrives later by broadcast. A fixed list is built here from the four resource
        // arrays and shown immediately.
        if (!Audio320043_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio320043_track_types, R.array.Audio320043_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;

                // refresh automatically if we were not displaying track info, and we don't have track info pending
                long maxAgeMilliSecs = (showingTrackInfo || isGettingItemInfo) ? 0L : 86400000L;

                loadPlaylistIfStale(maxAgeMilliSecs);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same key and id are used by expandPlaylist, so both builders describe the
                // same playlist.
                expander.key = "Audio320043/playlist_771580_688754_320043";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio320043_track_files, R.array.Audio320043_track_titles, R.array.Audio320043_track_descriptions, R.array.Audio320043_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Takes the persisted modes, so a list built here starts in the shuffle and repeat
                // state the user last chose.
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();

                // The service is usually not bound yet at this point, so updateList only attaches
                // the adapter and restores the scroll. Any autoplay is left to onServiceConnected.
                updateList();
            }
        }
        else
        {
            // The manager is already busy, for example after rotation. The refresh flags are
            // recomputed only on a fresh launch; a recreated activity keeps the restored ones.
            if (savedInstanceState == null)
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio320043_track_types, R.array.Audio320043_track_files);

            // The menu does not exist yet, so startRefreshIndicator only sets progressPending, and
            // onCreateOptionsMenu later starts the spinner.
            if (Audio320043_PlaylistManager.isExpanding(this))
                startRefreshIndicator();
        }

        // volume control; plug in the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);

        // Stores the display rotation in the rotation field.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // -1 makes applyTheme take colours from the toolbar theme; onToolbarSwatchReady can
        // recolour the controls later.
        applyTheme(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any track-info fetch still running, then drops the item and the service
        // reference so neither outlives the activity.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Sends the manager a LOAD request with the JSON file name and the maximum age. The answer
     * comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver, and the second
     * case leads to expandPlaylist.
     */
    private void loadPlaylistIfStale(long maxAgeMilliSecs)
    {
        Intent i = new Intent("com.evnelia.moba.ml.yuassana.Audio320043.PlaylistManager.action.LOAD", null, this, Audio320043_PlaylistManager.class);
        i.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", "Audio320043_playlist.json");
        i.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(i);
    }

    /**
     * The list to save travels through the manager's static slot rather than the intent.
     * setCurrentPlaylist must therefore run before startService, or the manager may save whatever
     * was in the slot before.
     */
    private void savePlaylist()
    {
        Intent i = new Intent("com.evnelia.moba.ml.yuassana.Audio320043.PlaylistManager.action.SAVE", null, this, Audio320043_PlaylistManager.class);
        i.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", "Audio320043_playlist.json");

        Audio320043_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Puts a resource-less playlist with the usual key, modes and id into the manager's slot and
     * sends the four resource array ids as extras. The manager expands the list from those ids and
     * saves it afterwards. The result comes back as PLAYLIST_EXPANDED, or as ERROR with
     * ERROR_EXPANDING; both stop the spinner.
     */
    private void expandPlaylist()
    {
        Intent i = new Intent("com.evnelia.moba.ml.yuassana.Audio320043.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio320043_PlaylistManager.class);

        // Unlike the fixed-list path in onCreate, no withResources call is made here; the resource
        // ids travel as intent extras instead.
        Playlist.PlaylistExpander growablePlaylist = new Playlist.PlaylistExpander(this);
        growablePlaylist.key = "Audio320043/playlist_771580_688754_320043";
        growablePlaylist.expandMode = Playlist.ExpandMode.AUTOMATIC;
        growablePlaylist.shuffleMode = getShuffleMode();
        growablePlaylist.repeatMode = getRepeatMode();
        growablePlaylist.id = getClass().getName();

        Audio320043_PlaylistManager.setCurrentPlaylist(growablePlaylist.build());
        i.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID", R.array.Audio320043_track_files);
        i.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio320043_track_titles);
        i.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio320043_track_descriptions);
        i.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio320043_track_types);
        i.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", "Audio320043_playlist.json");
        // Asks the manager to write the expanded list to the JSON file, so a later LOAD can reuse
        // it.
        i.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);

        // Starts the spinner, or marks it pending if the menu has not been built yet.
        startRefreshIndicator();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps the playlist into it, so the
     * RecyclerView keeps one adapter for the activity's lifetime.
     */
    private void updateList()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            // The activity is passed three times: as context, as item-click listener and as
            // context-menu listener, matching the interfaces it implements.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio320043);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // set scroll position
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null)
        {
            // Uses the activity-private preferences written by saveListState, a separate file from
            // getPrefs. The saved position is the first fully visible row, 0 if none.
            int index = sp.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        boolean playing = false;

        // Autoplay needs both a list and a bound service. Without the service, the pending request
        // waits for onServiceConnected.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                playing = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads as stopped OR (paused AND on a different
                // list). Paused on this same list does not restart; paused on another list or
                // stopped does; playing anything does not.
                if (audioService.isStopped() || audioService.isPaused() && !playing)
                {
                    playTrack(autoPlayTrack);
                }
                // The requested track is consumed even when playback was not started, so it is
                // never retried later.
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                playing = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playing)
                {
                    playTrack(0);
                }
            }
            else
                return;

            // Reached only after one of the autoplay branches; otherwise the method has already
            // returned.
            autoPlayPending = false;
        }
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from the
     * activity-private file that holds listIndex, playerState and currentTrack.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.evnelia.moba.ml.yuassana.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the persisted shuffle mode, defaulting to SEQUENTIAL when nothing is stored.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences sp = getPrefs();
        if (sp != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        // Enum.valueOf never returns null, so this fallback chain runs only when getPrefs returns
        // null. It then tries the playlist, then the service, then SEQUENTIAL.
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Same lookup as getShuffleMode for REPEAT_MODE, defaulting to OFF. Its fallback also runs
     * only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences sp = getPrefs();
        if (sp != null)
            repeatMode = Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Records where the list is scrolled, plus the playlist's playback state and cursor, in the
     * activity-private preferences. Nothing is written when there is no layout manager.
     */
    private void saveListState()
    {
        // save list index
        if (layoutManager != null)
        {
            // NO_POSITION (-1) appears when no row is fully visible, for example with an empty
            // list. It is stored as 0 so that scrollToPosition in updateList gets a usable index.
            int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentPosition == RecyclerView.NO_POSITION)
                currentPosition = 0;

            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null)
            {
                SharedPreferences.Editor ed = sp.edit();
                if (ed != null)
                {
                    ed.putInt("listIndex", currentPosition);

                    // Save playlist playback state and current track
                    if (playlist != null)
                    {
                        // Stored by enum name and index; nothing in this class reads these two
                        // keys back.
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    /**
     * True when the service is bound and its playlist isSameAs this one. The service does not have
     * to be playing: paused or stopped on the same list also counts.
     */
    private boolean isPlayingCurrent()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23, WRITE_SETTINGS is granted at install time, so true is returned without
     * asking.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Second stage of setting a sound, after write-settings access. ringtoneType (1, 2 or 3) is
     * also the permission request code, so onRequestPermissionsResult can tell the sound type from
     * the code and read the row from permTrackIndex.
     */
    private void setRingtoneWithPermission(int ringtoneType, int selectedTrackPosition)
    {
        permRequestType = ringtoneType;
        permTrackIndex = selectedTrackPosition;

        // With storage access already granted, the sound is set at once and the pending pair is
        // cleared.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            // A type other than the three request codes does nothing here, but the pending state
            // is still cleared below.
            switch (ringtoneType)
            {
            case REQCODE_RINGTONE:
                setRingtone(selectedTrackPosition, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQCODE_NOTIFICATION:
                setRingtone(selectedTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQCODE_ALARM:
                setRingtone(selectedTrackPosition, RingtoneManager.TYPE_ALARM);
                break;
            }

            permRequestType = -1;
            permTrackIndex = -1;
        }
        else
        {
            // When the system wants a rationale, the permission is requested only after the user
            // confirms the dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // show a dialog explaining why the permission is needed
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which)
                        {
                            // Because showConfirmDialog passes this same listener for both
                            // buttons, Cancel arrives as BUTTON_NEGATIVE and falls into default.
                            switch (which)
                            {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio320043.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permRequestType);
                                break;

                            default:
                                permRequestType = -1;
                                permTrackIndex = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            permRequestType = -1;
                            permTrackIndex = -1;
                        }
                    });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
            }
        }
    }

    /**
     * First stage when the app may not change system settings. The type and row are remembered,
     * the user confirms, and then the system write-settings screen opens. The answer returns to
     * onActivityResult with code 50, which does not clash with the request codes 1 to 3.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int selectedTrackPosition)
    {
        permRequestType = ringtoneType;
        permTrackIndex = selectedTrackPosition;

        // show a dialog explaining why the permission is needed
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int which)
                {
                    switch (which)
                    {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // start up the settings screen
                        Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings screen directly for this app instead
                        // of the full app list.
                        i.setData(Uri.parse("package:com.evnelia.moba.ml.yuassana"));
                        startActivityForResult(i, REQCODE_WRITE_SETTINGS);
                        break;
                    }

                    default:
                        permRequestType = -1;
                        permTrackIndex = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialogInterface)
                {
                    permRequestType = -1;
                    permTrackIndex = -1;
                }
            });
    }

    /**
     * The refresh item exists only after onCreateOptionsMenu, and only while refreshNeeded is
     * true. Until then the request is kept in progressPending, which the menu builder checks and
     * which survives recreation through the saved state.
     */
    private void startRefreshIndicator()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        }
        else
            progressPending = true;
    }

    private void stopRefreshIndicator()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

        // Cleared even when there is no menu item, so a menu built later does not start a spinner
        // that is no longer wanted.
        progressPending = false;
    }

    /**
     * The group id encodes the action and the item id carries the row position, which
     * onContextItemSelected reads back. The groups are 6 for info, 1 for ringtone, 2 for
     * notification, 3 for alarm and 4 for share. An invalid position adds nothing.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // The info entry is added only when the row has an item; the sound and share
                // entries below are added either way.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry is hidden on devices without a phone radio, matching the check
            // setRingtone repeats before acting.
            if (ringtoneAllowed && isPhoneCapable())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationAllowed)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmAllowed)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareAllowed)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Returns true when there is no TelephonyManager. Only PHONE_TYPE_NONE, such as on a
     * Wi-Fi-only tablet, gives false.
     */
    private boolean isPhoneCapable()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The item id holds the row position set in onCreateItemContextMenu, and the group id selects
     * the action. Cases that end in break still reach the final return true, so even a disallowed
     * action counts as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent shareIntent = null;

        int index = item.getItemId();
        // Items without a row position, id -1, are left to the base class.
        if (index == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        switch (groupId)
        {
        case 1:
            // set as ringtone
            if (!ringtoneAllowed)
                break;

            // Without write-settings access, the request goes through the system settings screen
            // first. Both routes record the type and row as pending state.
            if (canWriteSettings())
                setRingtoneWithPermission(REQCODE_RINGTONE, index);
            else
                requestWriteSettingsPermission(REQCODE_RINGTONE, index);
            break;

        case 2:
            // set as notification sound
            if (!notificationAllowed)
                break;

            if (canWriteSettings())
                setRingtoneWithPermission(REQCODE_NOTIFICATION, index);
            else
                requestWriteSettingsPermission(REQCODE_NOTIFICATION, index);
            break;

        case 3:
            // set as alarm sound
            if (!alarmAllowed)
                break;

            if (canWriteSettings())
                setRingtoneWithPermission(REQCODE_ALARM, index);
            else
                requestWriteSettingsPermission(REQCODE_ALARM, index);
            break;

        case 4:
            // share track
            if (!shareAllowed)
                break;

            {
                // rid stays 0 when nothing went wrong; the error toast and the share chooser are
                // decided independently.
                int rid = 0;
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null)
                    {
                        String nowPlaying = buildNowPlayingText(selectedItem);
                        if (nowPlaying.length() == 0)
                            nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, seed));

                        // now launch the share chooser
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                    }
                    else
                        rid = R.string.error_could_not_get_selected_item;
                }
                else
                    rid = R.string.error_no_playlist;

                if (rid != 0)
                    Toast.makeText(this, rid, Toast.LENGTH_LONG).show();

                if (shareIntent != null)
                    startActivity(shareIntent);

                return true;
            }

        case 6:
            // show track info
            if (playlist != null)
            {
                AudioItem selectedItem = playlist.getItem(index);
                if (selectedItem != null)
                {
                    selectedItem.source.isLive();
                    // The item has to be stored before showDialog, because onPrepareDialog for the
                    // progress dialog reads trackInfoItem to start the fetch.
                    trackInfoItem = selectedItem;
                    showDialog(DIALOG_PROGRESS_GET_TRACK_INFO);
                }
            }
            break;

        case 19:
            // delete from cache
            if (playlist != null)
            {
                AudioItem selectedItem = playlist.getItem(index);
                if (selectedItem != null)
                {
                    // A bound cache service is called directly; otherwise the same request goes to
                    // AudioCacheService as an intent naming the item's uri.
                    if (cacheService != null)
                        cacheService.deleteItem(selectedItem.uri);
                    else
                    {
                        Intent i = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        i.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", selectedItem.uri);
                        startService(i);
                    }
                }
            }

            return true;

        case 18:
        {
            // reset the cached progress of the item
            boolean updateView = false;
            // If the row is the service's current track on this same list, the service also seeks
            // to 0 with autoplay off. In every case where a cache service exists, its stored
            // progress for the row is reset to 0.
            if (audioService != null && playlist != null)
            {
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);

                    if (cacheService != null)
                        cacheService.setItemProgress(playlist.getUri(index), 0);

                    updateView = true;
                }
                else if (cacheService != null)
                {
                    cacheService.setItemProgress(playlist.getUri(index), 0);
                    updateView = true;
                }

                if (updateView)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }

            break;
        }

        // Pause and stop only act on the row the service is currently on in this same list; any
        // other row falls through to break.
        case 16:
            // pause the item
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
            {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(i);
                return true;
            }
            break;

        case 17:
            // stop the item
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
            {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
                return true;
            }
            break;

        // Groups 14 and 15 both just play the row.
        case 14:
        case 15:
            // play the item
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
            return true;

        // Sets up download-then-play. A PLAY intent for this row is wrapped in a PendingIntent,
        // and a second PendingIntent that reloads the JSON playlist rides inside it. The result is
        // given to the cache service as its autoplay action.
        case 11:
            // download and play the item
            if (playlist != null)
            {
                AudioItem selectedItem = playlist.getItem(index);
                // Rows that are not downloadable, or are live streams, skip the download and fall
                // through to break.
                if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLive())
                {
                    // Each PendingIntent gets a fresh request code. Otherwise, with flags 0,
                    // getService would hand back an existing PendingIntent whose extras still name
                    // an earlier row, because extras are ignored when PendingIntents are matched.
                    int requestId = IdGenerator.next();

                    Playlist currentPlaylist = playlist;
                    String title = selectedItem.title;

                    Intent playIntent = new Intent("com.evnelia.moba.ml.yuassana.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);

                    if (currentPlaylist != null)
                        playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_ID", currentPlaylist.id);

                    playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_MANAGER_PREFIX", Audio320043_PlaylistManager.getActionPrefix());

                    if (title != null && !title.isEmpty())
                        playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.TITLE", title);

                    Intent loadIntent = Audio320043_PlaylistManager.createLoadIntent(this, "Audio320043_playlist.json");
                    PendingIntent playlistLoadAction = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                    playIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_LOAD_INTENT", playlistLoadAction);

                    PendingIntent playAction = PendingIntent.getService(this, requestId, playIntent, 0);
                    if (playAction != null)
                    {
                        if (cacheService != null)
                            cacheService.download(selectedItem.uri, false, true, playAction);
                        else
                        {
                            Intent i = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", selectedItem.uri);
                            i.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", true);
                            i.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY_INTENT", playAction);
                            startService(i);
                        }
                    }
                    else
                    {
                        // If no PendingIntent is obtained, nothing is downloaded and a toast
                        // reports the failure.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }

                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
            }
            break;

        // Download only, with autoplay false and no PendingIntent.
        case 12:
            // download the item
            if (playlist != null)
            {
                AudioItem selectedItem = playlist.getItem(index);
                if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLive())
                {
                    if (cacheService != null)
                        cacheService.downloadFile(selectedItem.uri);
                    else
                    {
                        Intent i = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        i.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", selectedItem.uri);
                        i.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", false);
                        startService(i);
                    }

                    return true;
                }
            }
            break;

        // Cancelling needs the bound cache service; there is no intent fallback here.
        case 13:
            // cancel the download of the item
            if (playlist != null && cacheService != null)
            {
                AudioItem selectedItem = playlist.getItem(index);
                if (selectedItem != null)
                {
                    cacheService.cancelDownload(selectedItem.uri);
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
     * OK and Cancel share one click listener, which tells them apart by the which argument. Back
     * or a touch outside the dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String question, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(question).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private CacheSession cacheSession;

    /**
     * These static methods let other classes in the package reach private members such as
     * showTrackInfo. Each one returns the value it has just stored.
     */
    static void showTrackInfo(Audio320043 activity, AudioItem item, TrackMetadata info)
    {
        activity.showTrackInfo(item, info);
    }

    static int resetTrackInfoScrollY(Audio320043 activity)
    {
        activity.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearTrackInfoItem(Audio320043 activity)
    {
        activity.trackInfoItem = null;
        return null;
    }

    static TrackInfoTask clearPendingTask(Audio320043 activity)
    {
        activity.pendingTask = null;
        return null;
    }

    /**
     * Displays meta data for the specified shoutcast station
     * @param item the item to get the meta data for
     * @param info the meta data for the station
     */
    private void showTrackInfo(AudioItem item, TrackMetadata info)
    {
        // The pending fields are cleared on the calling thread, and the UI work is posted to
        // handler, which was created on the thread that built the activity. This lets a
        // worker-thread callback call this method.
        pendingTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // removeDialog discards the cached progress dialog, so the next request
                    // creates it anew.
                    removeDialog(DIALOG_PROGRESS_GET_TRACK_INFO);

                    // Compared by reference with the empty() sentinel. onPrepareDialog passes it
                    // when the uri equals lastBadHtml, and the result is the item's title and
                    // description only.
                    if (info != null && info != TrackMetadata.empty())
                    {
                        String separator = System.getProperty("line.separator");
                        // For example, title "S" and stream title "T" give "S", two line
                        // separators, then "T". An empty stream title leaves just "S".
                        trackInfoTitle = info.getStreamTitle().length() > 0 ? (item.title + separator + separator + info.getStreamTitle()) : item.title;
                        // Five lines: online or offline status, current and unique listeners,
                        // peak, maximum, and bitrate.
                        trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                            getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + separator +
                            getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + separator +
                            getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + separator +
                            getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared so that onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog creates the dialog once through onCreateDialog and then calls
                    // onPrepareDialog on every showing, which copies these fields into the views.
                    showDialog(DIALOG_TRACK_INFO);

                    hasChanged(item.uri);
                }
            });
        }
    }

    /**
     * Reuses one Toast, so rapid mode toggles replace the visible text instead of queueing several
     * messages.
     */
    private void showToast(String s)
    {
        if (s != null && s.length() > 0)
        {
            // The Toast is created on the first message and kept for the activity's lifetime.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * Both colours are overwritten by applyTheme, which onCreate calls before any icon is tinted.
     */
    private int primaryColor = -536870913;         // color to use for view specific headings
    private int accentColor = -536870913;          // color to use for the shuffle and repeat indicators
    /**
     * headingColor -1 means the colour is resolved from the toolbar theme's text colour. If that
     * theme attribute is missing (0), primaryColor keeps its previous value. accentColor becomes
     * the theme's secondary colour measured against primaryColor, or primaryColor itself when
     * there is no theme.
     */
    private void applyTheme(int headingColor)
    {
        // color the views
        if (headingColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                headingColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarTheme));
                primaryColor = headingColor;
            }
        }
        else
            primaryColor = headingColor;

        // Defaults accentColor to primaryColor before the theme lookup, so without a toolbar theme
        // both colours are the same.
        accentColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarTheme), primaryColor);

        ImageView mPlay = findViewById(R.id.play);
        if (mPlay != null)
            mPlay.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView mPause = findViewById(R.id.pause);
        if (mPause != null)
            mPause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView mTitle = findViewById(R.id.track_title);
        if (mTitle != null)
            mTitle.setTextColor(primaryColor);

        TextView mCurrentTime = findViewById(R.id.time_current);
        if (mCurrentTime != null)
            mCurrentTime.setTextColor(primaryColor);

        ImageView mPrev = findViewById(R.id.prev);
        if (mPrev != null)
            mPrev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView mNext = findViewById(R.id.next);
        if (mNext != null)
            mNext.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        // Shuffle and repeat are tinted with accentColor here whatever their mode;
        // setShuffleIndicatorFromState later repaints them per mode.
        ImageView mShuffle = findViewById(R.id.indicator_shuffle);
        if (mShuffle != null)
            mShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView mRepeat = findViewById(R.id.indicator_repeat);
        if (mRepeat != null)
            mRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView mTotalTime = findViewById(R.id.time_total);
        if (mTotalTime != null)
            mTotalTime.setTextColor(primaryColor);
    }

    /**
     * The share item becomes an always-visible action with an icon, or is removed. The refresh
     * item is kept only when refreshNeeded, and it is captured in refreshItem so the spinner can
     * attach to it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // A spinner requested before the menu existed starts now that refreshItem is available.
        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
                startRefreshIndicator();
        }
        else
        {
            // Clearing refreshItem makes later start and stop calls only update progressPending.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu opens, checking the submenu entries that match the persisted modes
     * rather than the playlist's fields.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" entry.
                MenuItem menuItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int resId;

                switch (repeatMode)
                {
                case ALL_TRACKS:
                    resId = R.id.repeat_mode_all;
                    break;

                case ONE_TRACK:
                    resId = R.id.repeat_mode_single;
                    break;

                default:
                    resId = R.id.repeat_mode_off;
                    break;
                }

                MenuItem menuItem = subMenu.findItem(resId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * ret starts true; only cases that hand the item to the base class use its answer.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean ret = true;

        switch (item.getItemId())
        {
        // Always answers with the no_current_track message.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        case R.id.stop:
            if (audioService != null)
            {
                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
            break;

        // Prefers the service's now-playing text when it has a track, adding the uri for remote
        // items. Otherwise it describes the list's current row. As a last resort it says the user
        // is listening to the app.
        case R.id.share:
        {
            String nowPlaying = "";

            if (audioService != null && audioService.hasTrack())
            {
                String title = audioService.getNowPlayingText();
                // The service's no_track placeholder is never shared as a title.
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    nowPlaying = getString(R.string.listening_to, title);

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null)
                {
                    // With title "T" and a remote item at uri "u", the text becomes the
                    // listening_to string for "T", then a space, then "u". With no title, it is
                    // just "u".
                    if (currentItem.isRemote())
                        nowPlaying += (nowPlaying.length() > 0 ? " " : "") + currentItem.uri;
                }
            }
            else if (playlist != null)
            {
                // -1 means the list has no current row, and nowPlaying stays empty.
                int currentIndex = playlist.getCurrentIndex();
                if (currentIndex != -1)
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(currentItem);
                }
            }

            if (nowPlaying.length() == 0)
                nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, seed));

            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(i);
            break;
        }

        // Saves the scroll position before expanding, so updateList can restore it when
        // PLAYLIST_EXPANDED arrives.
        case R.id.refresh:
            {
                saveListState();

                // Re-expand the playlist over the current playlist.
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

        // The shuffle entries change the mode without a toast and then also pass the item to the
        // base class.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            ret = super.onOptionsItemSelected(item);
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            ret = super.onOptionsItemSelected(item);
            break;

        // Without a playlist, the repeat entries leave the mode unchanged and go only to the base
        // class.
        case R.id.repeat_mode_off:
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            else
                ret = super.onOptionsItemSelected(item);
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            else
                ret = super.onOptionsItemSelected(item);
            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            else
                ret = super.onOptionsItemSelected(item);
            break;

        default:
            ret = super.onOptionsItemSelected(item);
            break;
        }

        return ret;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saves the list state on every pause, so any later recreation restores the scroll.
        saveListState();
        // Set to true in onRetainCustomNonConfigurationInstance and cleared here.
        retainingInstance = false;
    }

    /**
     * Dialogs managed by the activity: each is created once per id and cached until removeDialog.
     * onPrepareDialog fills it in on every showing.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog ret;

        switch (id)
        {
        case DIALOG_TRACK_INFO:
        {
            int layoutId = R.layout.audio_track_info;
            LayoutInflater inflater = LayoutInflater.from(this);
            // The inflated view is kept in trackInfoView, because onPrepareDialog fills it and
            // onSaveInstanceState reads its scroll offset.
            trackInfoView = inflater.inflate(layoutId, null);

            ret = new android.support.v7.app.AlertDialog.Builder(this)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        // OK and cancel both clear the flag, so a closed dialog is not reported as
                        // showing when the state is next saved.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        showingTrackInfo = false;
                    }
                })
                .create();
            break;
        }

        // Cancelling the progress dialog cancels the fetch and clears the item. It acts only while
        // a task is pending.
        case DIALOG_PROGRESS_GET_TRACK_INFO:
        {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialogInterface)
                {
                    // removeDialog drops the cached dialog, so the next info request builds a
                    // fresh one and runs onPrepareDialog again.
                    if (pendingTask != null)
                    {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_PROGRESS_GET_TRACK_INFO);
                    }
                }
            });

            ret = progressDialog;
            break;
        }

        default:
            ret = super.onCreateDialog(id);
            break;
        }

        return ret;
    }

    /**
     * For DIALOG_TRACK_INFO, copies the trackInfo fields into the dialog, showing or hiding each
     * section's heading, divider and text together by whether its string is empty. For the
     * progress dialog, it starts the background fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
        case DIALOG_TRACK_INFO:
        {
            // Skipped unless showTrackInfo has set the flag, so reopening a stale dialog does not
            // refill it.
            if (showingTrackInfo && trackInfoView != null)
            {
                // set the title
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // An empty or null title is replaced by the track_has_no_title text rather
                    // than hidden like the other sections.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // hide/show artist
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                // The same pattern repeats for album, year, stream status and description: all
                // three views visible with text, or all three GONE.
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // hide/show album
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // hide/show year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // hide/show shoutcast
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // hide/show description
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // maintain scroll position
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after layout, when the ScrollView
                            // knows its content height. It only happens when there is a
                            // description.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
            break;
        }

        // Chooses how to fetch info from the item's type. Live streams fetch metadata from the
        // network, assets are read through a file descriptor, and other items go to FileInfoTask.
        // A missing item posts the unable-to-get-info runnable.
        case DIALOG_PROGRESS_GET_TRACK_INFO:
        {
            final AudioItem item = trackInfoItem;
            if (item != null)
            {
                if (item.source.isLive())
                {
                    // If the uri equals lastBadHtml, no fetch is made, and the dialog shows right
                    // away with empty metadata.
                    if (hasChanged(item.uri))
                    {
                        trackInfoItem = item;
                        Audio320043MetadataDownloadCallback taskCompleteListener = new Audio320043MetadataDownloadCallback(this, item);

                        MetadataTask task = new MetadataTask(taskCompleteListener);
                        pendingTask = task;

                        task.execute(new String[] { item.uri });
                    }
                    else
                        showTrackInfo(item, TrackMetadata.empty());
                }
                else
                {
                    trackInfoItem = item;
                    Audio320043TrackInfoLoadedCallback taskCompleteListener = new Audio320043TrackInfoLoadedCallback(this, item);

                    if (item.isAsset())
                    {
                        AssetMetadataTask task = new AssetMetadataTask(taskCompleteListener);
                        pendingTask = task;

                        try
                        {
                            String filename = item.uri;
                            // Asset names are relative to the playlist's folder.
                            String path = playlist != null ? playlist.folder : null;

                            // For example, folder "music" and uri "a.mp3" give "music/a.mp3". A
                            // null or empty folder leaves the uri unchanged.
                            if (path != null && !"".equals(path))
                                filename = path + "/" + filename;

                            // openFd throws IOException when the asset is missing, and also for an
                            // asset stored compressed in the package.
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
                        }
                        catch (IOException e)
                        {
                            // On failure, the pending state is cleared and
                            // Audio320043ShowTrackInfoRunnable is posted for the item.
                            e.printStackTrace();
                            pendingTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                                handler.post(new Audio320043ShowTrackInfoRunnable(this, item));
                        }
                    }
                    else
                    {
                        FileInfoTask task = new FileInfoTask(taskCompleteListener);
                        pendingTask = task;

                        task.execute(new String[] { item.uri });
                    }
                }
            }
            else
            {
                // Reached when the progress dialog is prepared without an item.
                if (handler != null)
                    handler.post(new Audio320043UnableToGetTrackInfoRunnable(this));
            }
            break;
        }
        }
    }

    /**
     * The request code is the sound type from setRingtoneWithPermission. A grant sets that sound
     * for the remembered row. An empty grantResults array, as after an interrupted request, does
     * nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case REQCODE_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtone(permTrackIndex, RingtoneManager.TYPE_RINGTONE);
            break;

        case REQCODE_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtone(permTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case REQCODE_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtone(permTrackIndex, RingtoneManager.TYPE_ALARM);
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // The pending pair is cleared for every request code, granted or not, so a later activity
        // result cannot reuse it.
        permRequestType = -1;
        permTrackIndex = -1;
    }

    /**
     * Only expandable lists are checked. Status EXPANDED re-expands the list, and SAVED reloads it
     * if it is more than a day old (86400000 ms). Any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.refresh();

            // check the status to see if we should expand
            PlaylistStatus status = Audio320043_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
            {
                // load the saved playlist if it is old enough to refresh
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys mirror the restore code in onCreate. The scroll offset is written only while the
     * info dialog is showing; otherwise the key is absent and the restore reads its default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // save the item whose info is being fetched
        if (trackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);

        // The key must match the one onCreate reads.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // save scroll y
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

        // Keeps the spinner and refresh-menu state across recreation, even while the manager is
        // still working.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds the audio service once, and registers the three local
     * receivers. Each registration is skipped if its receiver is still set, and onStop unregisters
     * and nulls each one so the next start registers it again.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service, if we haven't already.
        if (!serviceBound && !bindRequested)
        {
            // bindRequested is set before bindService returns, so a second onStart before the
            // connection arrives does not bind twice.
            bindRequested = true;
            Intent bindIntent = new Intent("com.evnelia.moba.ml.yuassana.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);

            // BIND_AUTO_CREATE creates the service if needed; the connection reports it through
            // playerConnection.onServiceConnected.
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED");
            filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED");
            filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED");
            filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcast.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evnelia.moba.ml.yuassana.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.evnelia.moba.ml.yuassana.Audio320043.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evnelia.moba.ml.yuassana.Audio320043.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evnelia.moba.ml.yuassana.Audio320043.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evnelia.moba.ml.yuassana.Audio320043.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evnelia.moba.ml.yuassana.Audio320043.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcast.registerReceiver(playlistReceiver, filter);
        }

        // Updates the controls right away from whatever service reference the activity still
        // holds; onServiceConnected refreshes them again once bound.
        refreshPlayerUi();
    }

    /**
     * Saves an expandable list unless a save is already under way, cancels the cache sync, unbinds
     * the service, and unregisters all receivers. Cached views are dropped so the next start looks
     * them up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // If the playlist can be expanded, save it to cache.
        if (playlistExpandable && !Audio320043_PlaylistManager.isSaving(this))
            savePlaylist();

        // cancel(true) can interrupt the worker thread, and AsyncTask skips onPostExecute for a
        // cancelled task.
        if (syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound || bindRequested)
        {
            // A bind that has not connected yet is undone as well.
            unbindService(playerConnection);
            this.serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null)
        {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Stops the pause blink and forces the time view visible.
        stopBlink();
        titleView = null;
        seekBar = null;

        // Also clears progressPending, so a spinner does not reappear on the next menu build.
        stopRefreshIndicator();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * In the background, compares each playlist row's cache record with the files on disk and with
     * the service's playback state, and updates the record. It returns whether anything changed,
     * and onPostExecute then redraws the list on the main thread.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Every method reads the activity through this field, so it has to be set before execute.
         */
        Audio320043 activity;

        @Override
        protected final void onPostExecute(Object result)
        {
            // Nothing is redrawn for a cancelled task, for an unchanged result, or once the
            // activity has no recycler view.
            Boolean changed = (Boolean)result;
            if (isCancelled() || !changed || activity.recyclerView == null)
                return;

            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;

            // With no playlist or no cache service, it returns false without touching any record.
            if (activity.playlist == null || activity.cacheService == null)
            {
                if (activity.playlist != null)
                {
                    AudioCacheService service = activity.cacheService;
                }

                return new Boolean(changed);
            }

            // Both network policies are read once per run rather than once per row.
            boolean cacheAllowed = NetworkUtils.isCacheAllowed();
            boolean queueAllowed = NetworkUtils.isDownloadAllowed();

            boolean isPlayingCurrent = false;

            if (activity.audioService != null)
            {
                // iterate through the playlist of the activity, which is the data source of the list
                isPlayingCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                // When the service is on a different list, the empty() sentinel is used, so no row
                // matches the playing item.
                AudioItem playingItem = isPlayingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

                int count = activity.playlist.size();
                for (int i = 0; i < count; i++)
                {
                    if (isCancelled())
                        break;

                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null)
                    {
                        // set new state
                        String uri = item.uri;
                        // Both flags must be true for the row to be marked as playing or paused
                        // below.
                        boolean isPlayingItem = item.matches(playingItem);
                        if (activity.cacheService.isItemReady(uri))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);

                            // A row flagged as cached loses the flag when caching is not allowed
                            // or its file is gone.
                            if (cacheItem.cached)
                            {
                                boolean statusOk = cacheAllowed && activity.isCacheFilePresent(cacheItem.fileName);
                                if (!statusOk)
                                {
                                    activity.cacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            }
                            else if (CacheItem.CacheState.DOWNLOADED == cacheItem.state)
                            {
                                // A finished download that is not yet flagged gets the flag if its
                                // file exists, or is reset to NONE otherwise. Both outcomes count
                                // as a change.
                                boolean statusOk = cacheAllowed && activity.isCacheFilePresent(cacheItem.fileName);
                                if (statusOk)
                                    activity.cacheService.setItemFlag(uri, true);
                                else
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);

                                changed = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // When downloads are allowed, queued rows start downloading. A row
                            // still marked PLAYING or STREAMING that is not the item being played
                            // is set to STOPPED.
                            if (queueAllowed && (CacheItem.CacheState.QUEUED == cacheState))
                            {
                                if (item.isDownloadable() && !item.source.isLive())
                                    activity.cacheService.downloadFile(item.uri);
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isPlayingCurrent || !isPlayingItem))
                            {
                                activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The row being played is marked STREAMING or PLAYING, or PAUSED, from the
                        // service's state.
                        if (isPlayingCurrent && isPlayingItem)
                        {
                            // playing this item in audioService
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                else
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);

                                changed = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            {
                // no audio service: only check the cached files
                int count = activity.playlist.size();

                for (int i = 0; i < count; i++)
                {
                    if (isCancelled())
                        break;

                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null)
                    {
                        // set new state
                        String uri = item.uri;

                        if (activity.cacheService.isItemReady(uri))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);

                            if (cacheItem.cached)
                            {
                                boolean statusOk = cacheAllowed && activity.isCacheFilePresent(cacheItem.fileName);
                                if (!statusOk)
                                {
                                    activity.cacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            }
                            else if (CacheItem.CacheState.DOWNLOADED == cacheItem.state)
                            {
                                boolean statusOk = cacheAllowed && activity.isCacheFilePresent(cacheItem.fileName);
                                if (statusOk)
                                    activity.cacheService.setItemFlag(uri, true);
                                else
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);

                                changed = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }
    }

    /**
     * Returns false when there is no cache service or the name is null or empty. Otherwise the
     * service turns the name into a full path, which is checked on disk.
     */
    private boolean isCacheFilePresent(String path)
    {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getItemPath(path)).exists();
    }

    /**
     * The text shown in the track info dialog. showTrackInfo writes it, onPrepareDialog reads it,
     * and onSaveInstanceState and onCreate carry it across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched. It is non-null from the context-menu request until the
     * result is shown, an error occurs or the dialog is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch, cancelled by the progress dialog's cancel and by onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * volatile, so a write made on one thread is seen by reads on others. hasChanged compares uris
     * against it.
     */
    volatile String lastBadHtml;

    /**
     * True while the info dialog is open; it also stops the automatic playlist refresh after
     * recreation.
     */
    boolean showingTrackInfo;
    /**
     * True when the list comes from the playlist manager rather than being built from resources.
     * It gates saving in onStop and the status check in onRestart.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;                        // auto play when service connects
    private boolean retainingInstance;

    private CacheSyncTask syncTask;
    private String statusText;

    private View trackInfoView;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;        // Layout Manager

    private LocalBroadcastManager localBroadcast;
    /**
     * The list shown by the adapter. It is replaced when the manager delivers a list and can be
     * swapped for the service's own instance in onServiceConnected.
     */
    private Playlist playlist;

    /**
     * Null while the menu has no refresh item.
     */
    private MenuItem refreshItem;
    /**
     * A spinner request made before the refresh item existed.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh item in the menu.
     */
    private boolean refreshNeeded;

    /**
     * Views found lazily and cached. onStop drops seekBar and titleView, and refreshPlayerUi looks
     * seekBar up again on each call.
     */
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView titleView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Flags that gate the context-menu entries; all are true here.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;

    /**
     * Keeps the share action in the options menu.
     */
    private boolean shareActionEnabled = true;

    /**
     * serviceBound is set when the connection arrives, and bindRequested when bindService is
     * called. Either one makes onStop unbind.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private boolean cacheBound;

    /**
     * Created with the activity on its thread, so posted runnables run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Ids for the dialogs managed by the activity, used with showDialog and removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;                      // track info
    private static final int DIALOG_PROGRESS_GET_TRACK_INFO = 3;                      // get track info progress bar

    /**
     * Sound types that double as permission request codes; 50 is the request code for the
     * write-settings screen.
     */
    private static final int REQCODE_RINGTONE = 1;
    private static final int REQCODE_NOTIFICATION = 2;
    private static final int REQCODE_ALARM = 3;
    private static final int REQCODE_WRITE_SETTINGS = 50;

    /**
     * The sound type and row waiting for a permission answer; -1 means nothing is pending.
     */
    private int permRequestType = -1;
    private int permTrackIndex = -1;

    /**
     * Set when the service connects, and cleared only in onDestroy.
     */
    private AudioService audioService;

    /**
     * On connect, the activity stores the service and updates the controls. It then reconciles the
     * playlists: an empty service list receives this activity's list, and a matching one replaces
     * it. Any pending autoplay runs last.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder)
        {
            // The binder is cast to ServiceBinder, and the service is taken from its serviceRef.
            ServiceBinder b = (ServiceBinder)binder;
            audioService = (AudioService)b.serviceRef.get();
            serviceBound = true;

            refreshPlayerUi();

            // Restarts the blink when the service is paused on this list.
            if (audioService != null && isPlayingCurrent())
            {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    startBlink();
            }

            // use the playlist of the service when it matches the one shown here
            if (playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();

                // Hands over this list with autoplay off, so nothing starts by itself.
                if (serviceList == null || serviceList.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(serviceList))
                {
                    // Adopting the service's own object means later cursor and mode changes here
                    // act on the list the service plays.
                    playlist = serviceList;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(serviceList);
                }

                // Runs the autoplay that updateList had to skip because the service was not bound
                // yet.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Repaints both mode icons from the persisted settings after the controls were
            // refreshed.
            setShuffleIndicatorFromState();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Only the flag changes; audioService keeps its reference.
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    /**
     * Once connected, the service is kept in cacheService, which the cache actions call directly
     * instead of sending intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder)
        {
            ServiceBinder b = (ServiceBinder)binder;
            cacheService = (AudioCacheService)b.serviceRef.get();
            cacheBound = true;

            cacheService.switchFile("audio_cache.dat");
            cacheService.loadCache("Audio320043_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Row to play once the service is ready, taken from the AutoPlayTrack extra; -1 means none.
     */
    private int autoPlayTrack = -1;
    private int rotation = -1;

    /**
     * The single Toast reused by showToast.
     */
    private Toast toast = null;

    /**
     * Each tick flips the current-time view's visibility while playback is paused. Starting from
     * blinkOn false, the first tick hides the view, the second shows it, and so on.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * stopBlink forces the view visible, whatever this value is.
     */
    private boolean blinkOn = false;

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.evnelia.moba.ml.yuassana.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Builds the share text for an item. For example, title T, album A, artist R and year Y give
     * "T (A, R, Y)". Artist only gives "T (R)". Remote items get " " plus the uri added. With no
     * title the uri alone is used. The result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String artist = "";
        String title = "";
        String album = "";
        String active = "";

        String nowPlaying = "";

        if (item != null)
        {
            title = item.title;
            if (title != null && title.length() > 0)
            {
                album = item.album;
                artist = item.artist;
                active = item.year;

                // Only present details are listed, in the order album, artist, year, separated by
                // ", ".
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasActive = active != null && active.length() > 0;
                if (hasAlbum || hasArtist || hasActive)
                {
                    // append the available details in parentheses
                    String info = title + " (";
                    if (hasAlbum)
                    {
                        info += album;
                        if (hasArtist)
                            info += ", " + artist;
                        if (hasActive)
                            info += (", " + active);
                    }
                    else if (hasArtist)
                    {
                        info += artist;
                        if (hasActive)
                            info += (", " + active);
                    }
                    else if (hasActive)
                        info += active;

                    title = info + ")";
                }

                nowPlaying = item.isRemote() ? (title + (title.length() > 0 ? " " : "") + item.uri) : title;
            }
            else
            {
                // With no title, the uri stands in, unless it is empty as well.
                String s = item.uri;
                if (s != null && s.length() > 0)
                    nowPlaying = item.uri;
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Looks up the total-time view once and caches it.
     */
    private void setTotalTime(String s)
    {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(s);
    }

    /**
     * Moves the cursor first, then asks the service to play that row. Nothing is sent if the
     * adapter has no item there or the service is not bound, but the cursor has already moved.
     */
    private void playTrack(int playlistIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(playlistIndex);

        // The item is taken from the adapter rather than from the playlist.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(playlistIndex) : null;

        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                // The service's own autoplay is turned off; the explicit PLAY intent starts the
                // track.
                audioService.setAutoPlay(false);

                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", playlistIndex);

                startService(i);
                // Dropping the cached title view makes the next setTrackTitle look it up again.
                titleView = null;

                // If the bind has not connected yet, the play intent itself is used to bind.
                // Otherwise the controls are refreshed right away.
                if (!serviceBound)
                {
                    bindRequested = true;
                    bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                    refreshPlayerUi();
            }
        }
    }

    /**
     * Returns "audio_event", the lowercased "Audio" plus "_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Applies service broadcasts to the controls, but only while the service is on this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored, so this activity's controls are not
            // changed by them.
            if (!isPlayingCurrent())
                return;

            // Playing refreshes the controls and shows pause. Paused starts the blink. Stopped
            // resets the position and the title. Preparing shows the new title at 0:00. Every
            // state change ends with a redraw of the rows.
            if ("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.STATE");
                intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state))
                {
                case Playing:
                    refreshPlayerUi();
                    updatePlayControls(true);
                    stopBlink();
                    break;

                case Paused:
                    updatePlayControls(false);
                    startBlink();
                    break;

                // The title is blanked unless it already shows the no_track text.
                case Stopped:
                    resetSeekBar();

                    updatePlayControls(false);

                    stopBlink();

                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;

                case Preparing:
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    updatePlayControls(true);
                    stopBlink();

                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position is in the same units as the seek bar's maximum, which
                    // refreshPlayerUi sets from getDuration.
                    int seekPosition = intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder.
                if (nowPlaying == null || nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.no_track);
                else
                {
                    // While the service is stopped, a new text blanks the title instead, unless
                    // the title already shows no_track.
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlaying = "";
                }

                setTrackTitle(nowPlaying);
            }
            else if ("com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.evnelia.moba.ml.yuassana.broadcast.ERROR".equals(action))
            {
                // An error message replaces the track title.
                String message = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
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
     * Returns the seek bar and time label to the start.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTime("0:00");
    }

    /**
     * Starts the blink used while playback is paused.
     */
    private void startBlink()
    {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Stops the blink and forces the time view visible, so it is not left hidden halfway through a
     * blink.
     */
    private void stopBlink()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Prepares a newly delivered list before handing it to the service. Its cursor is moved to the
     * track the service is on, and the service's playback state is copied. If the service holds a
     * list unrelated to both the old and the new list, the method returns and the service keeps
     * its own list.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkState();
                // When the service list matches the one shown here, the cursor is not recomputed;
                // only the playback state is copied.
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    // keep the track the service is on
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index can point at a different item of the new playlist
                    // than the one actually playing, for example after the list was reordered. In
                    // that case the item is looked up in the new playlist, first by item and then
                    // by uri; -1 means it is not found there.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            index = -1;
                    }

                    // For example, the service is at index 3 playing X, and the reordered new list
                    // has another item at 3 and X at 5. indexOf gives 5, so the cursor becomes 5.
                    // A result of -1 leaves the cursor unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // From here on the service plays the new list, starting from startIndex 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * LOADED and EXPANDED both take the manager's current list, reapply the persisted modes, sync
     * it with the service and rebind the adapter. LOADED also saves the list again, and EXPANDED
     * always stops the spinner. NOT_LOADED starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.evnelia.moba.ml.yuassana.Audio320043.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the list is replaced: true when the service has no list or is
                // on the list shown until now.
                boolean isPlayingCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio320043_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    // The persisted modes override whatever modes the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    updateList();
                    setShuffleIndicatorFromState();

                    // Writes the list, now carrying the current modes, back to the JSON file.
                    savePlaylist();

                    // If the service was on the old list, it is given the new one.
                    if (isPlayingCurrent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerUi();

                    if (audioService != null && isPlayingCurrent())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                            startBlink();
                    }
                }
            }
            else if ("com.evnelia.moba.ml.yuassana.Audio320043.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved copy, so the list is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.evnelia.moba.ml.yuassana.Audio320043.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isPlayingCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio320043_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    updateList();
                    setShuffleIndicatorFromState();

                    if (isPlayingCurrent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Runs even when the manager had no list, so the spinner always stops.
                stopRefreshIndicator();
            }
            else if ("com.evnelia.moba.ml.yuassana.Audio320043.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // playlist manager has saved the playlist to cache
            }
            else if ("com.evnelia.moba.ml.yuassana.Audio320043.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                    case ERROR_SAVING:
                        break;

                    // Only an expansion error changes the UI, by stopping the spinner; saving and
                    // loading errors are ignored.
                    case ERROR_EXPANDING:
                        stopRefreshIndicator();
                        break;

                    case ERROR_LOADING:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Repaints both icons from the persisted modes. It is needed after applyTheme, which tints
     * both icons with the accent colour regardless of mode.
     */
    private void setShuffleIndicatorFromState()
    {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        updateShuffleIcon(shuffleMode);

        Playlist.RepeatMode repeatMode = getRepeatMode();
        updateRepeatIcon(repeatMode);
    }

    private void setCurrentTime(String s)
    {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(s);
    }

    /**
     * Maps the three RingtoneManager types to their labels; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int type)
    {
        String label = null;
        switch (type)
        {
        case RingtoneManager.TYPE_RINGTONE:
            label = getString(R.string.ringtone);
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            label = getString(R.string.notification_sound);
            break;

        case RingtoneManager.TYPE_ALARM:
            label = getString(R.string.alarm_sound);
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return label;
    }

    /**
     * Checks in turn that external storage is mounted, a playlist exists, the row has an item, the
     * item is not a live stream and, for ringtones, the device has a phone. If all pass,
     * SetRingtoneService receives the item, the folder and the type. Each failed check shows its
     * own toast.
     */
    private void setRingtone(int uiIndex, int type)
    {
        String message = null;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(uiIndex) ? (AudioItem)playlist.getItem(uiIndex) : null;
                if (item != null)
                {
                    boolean liveStream = item.source.isLive();
                    if (liveStream)
                    {
                        message = getString(R.string.unable_to_set_live_stream, getTypeLabel(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // set the ringtone
                        boolean wifiOnly = !isPhoneCapable();
                        // Without a phone radio, only the ringtone type is refused; notification
                        // and alarm sounds still go ahead.
                        if (wifiOnly && type == RingtoneManager.TYPE_RINGTONE)
                        {
                            message = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent i = new Intent(this, SetRingtoneService.class);
                            i.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_ITEM", item);
                            i.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            i.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(i);
                        }
                    }
                }
                else
                {
                    message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            message = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * When the service is on this list, the seek bar, time labels and title follow the service's
     * track, and polling starts if it is playing. Otherwise the controls show the disabled
     * no_track state and the rows are redrawn.
     */
    private void refreshPlayerUi()
    {
        // Looked up again on every call, because onStop drops the cached seek bar.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // The service has to be on this playlist; being bound is not enough.
            boolean playingThisPlaylist = (audioService != null) && isPlayingCurrent();
            if (audioService != null && playingThisPlaylist)
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    // The seek bar's range is the track duration, in the same units as
                    // getPosition.
                    seekBar.setMax(audioService.getDuration());

                    // The title is overwritten only when no view is cached, no text has been set,
                    // or the text is the no_track placeholder. An error message already shown
                    // stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    String position;
                    int trackPosition = audioService.getPosition();
                    // -1 means the position is unknown, which is shown as 0:00.
                    if (trackPosition != -1)
                    {
                        seekBar.setProgress(trackPosition);
                        position = TimeFormatter.format(trackPosition);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        position = "0:00";
                    }

                    setCurrentTime(position);

                    String duration;
                    int trackDuration = audioService.getDuration();
                    if (trackDuration != -1)
                        duration = TimeFormatter.format(trackDuration);
                    else
                        duration = "0:00";

                    setTotalTime(duration);

                    // Starts the one-second position polling done by progressUpdater.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                    seekBar.setProgress(0);

                seekBar.setOnSeekBarChangeListener
                (new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only drags by the user seek. Calls to setProgress from broadcasts and
                        // polling pass fromUser false and do not seek.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrent())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                // audioService is known to be non-null in this branch.
                updatePlayControls(audioService.isPlaying());
            }
            else
            {
                // When the service is on another list or not bound, the seek bar is disabled.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayControls(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Stores the text in statusText before the view update, so it is saved across recreation even
     * when the view is not found.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (titleView == null)
            titleView = findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * Updates the position every second while the service is playing, and stops rescheduling
     * itself once it is not.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // An unknown position, -1, shows 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Exactly one of play and pause is visible: pause only while playing this activity's own list,
     * play otherwise. For example, while the service plays another list, play is shown.
     */
    private void updatePlayControls(boolean isPlaying)
    {
        boolean show = isPlaying && isPlayingCurrent();
        if (playButton == null)
            playButton = findViewById(R.id.play);

        if (playButton != null)
        {
            if (show)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (show)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }
}
