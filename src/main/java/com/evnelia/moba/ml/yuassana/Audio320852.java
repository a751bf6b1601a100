/*
 * Drives a screen that shows one audio playlist in a RecyclerView and sends play, pause, seek,
 * shuffle and repeat requests to AudioService, both as started-service intents and as direct calls
 * through a bound reference. Audio320852_PlaylistManager loads, expands and saves the list,
 * passing lists back through a static shared playlist and local broadcasts that
 * PlaylistManagerReceiver handles. Player progress arrives the same way through
 * AudioServiceReceiver. Call order matters: onStart binds and registers, onStop saves, unbinds and
 * unregisters, and onSaveInstanceState writes the keys that onCreate reads back. Row context menus
 * handle track info, ringtone assignment behind two permission steps, sharing and cache actions.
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
 * The activity acts as the listener for the player buttons, for row taps and for row context
 * menus. updateListAdapter passes it as the first three PlaylistAdapter constructor arguments, so
 * row events come back here as onItemClick and onCreateItemContextMenu.
 */
public class Audio320852 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
   PlaylistAdapter.ContextMenuListener
{
// ------------------------------------------
// protected/package
// ------------------------------------------

    // ------------------------------------------
    // Members
    // ------------------------------------------

    private static boolean enabled = true;

    /**
     * Holds -1 until onCreate asks AppInfo for the accent color, so the lookup runs once per
     * instance. The value is later passed to AppInfo.getAppName when a share message has no track
     * text of its own.
     */
    int accentColor = -1;

    // ========================================================================
    // Activity lifecycle
    // ========================================================================

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Always call super class for necessary initialization/implementation.
        super.onCreate(savedInstanceState);

        // Set up message receiving
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set up GUI
        setToolbarTitle(R.string.Audio320852_activity_title);

        // Set listener for playback buttons
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        // The stub is replaced by the music_controls layout each time the activity is created.
        // With the inflated id set to NO_ID, the inflated root keeps whatever id its own layout
        // gives it rather than one assigned by the stub.
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(ViewStub.NO_ID);
            View inflatedView = musicControls.inflate();
            if (inflatedView == null)
            {
                // If inflation produced no view, the stub is hidden so the placeholder takes no
                // space. The button lookups below then find nothing and attach no listeners.
                musicControls.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility
        // on every state change. The other buttons are wired only once, so locals are enough. Each
        // listener is attached only if its view exists, so a layout missing a control still works.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // Set up list
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells the RecyclerView that its contents do not change its own size, so the many
        // notifyDataSetChanged calls from the receivers need not request a layout of the parent.
        recyclerView.setHasFixedSize(true);
        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // If it hasn't been set yet, get the accent color
        if (accentColor == -1)
        {
            // Only a fresh instance fetches the color here; it is then reused for share text.
            accentColor = AppInfo.getAccentColor(this);
        }

        // Restore instance state, if any
        boolean showingDialog;
        // The keys read here are the ones onSaveInstanceState writes, so renaming one side
        // silently drops that piece of state after a rotation. A restored pendingItem means a
        // track-info fetch was in progress, and it is counted as a showing dialog when the
        // playlist load below chooses its max age.
        if (savedInstanceState != null)
        {
            // dialog
            showingDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingDialog;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                showingDialog = true;
            }
            // Dialog fields
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 when the key is absent, which happens whenever the info dialog was not
            // up at save time, so the description starts at the top.
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Status text
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // Only a non-null saved text is pushed to the title view. A null one leaves the
                // view's current text until later player syncing sets it.
                setTrackTitle(statusText);
            }

            // update refresh icon if needed
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // Restoring these keeps the refresh action consistent after rotation.
            // onCreateOptionsMenu decides from needRefreshAction whether the refresh item exists
            // at all, and from startProgressWhenReady whether to expand its action view.
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            showingDialog = false;
        }

        // Save the track number to auto-play (caller asked for a specific track to be played)
        Intent intent = getIntent();
        // The auto-play request is read only on a fresh start. After a rotation the bundle is
        // non-null, so the same launch intent does not start its track a second time.
        if (intent != null && savedInstanceState == null)
        {
            // -1 means no track was requested. updateListAdapter or onServiceConnected acts on a
            // non-negative value and resets it to -1 once handled.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // There are three paths. With the manager idle, an expandable list is loaded from its
        // saved file, and a fixed list is built directly from the resource arrays. With the
        // manager busy, nothing new is requested, and the result arrives later through
        // PlaylistManagerReceiver.
        if (!Audio320852_PlaylistManager.isLoadingOrExpanding(this))
        {
            // isExpandable inspects the track type and file arrays, and a true result enables the
            // refresh action. The max age passed to loadPlaylist is one day on a normal start and
            // 0 when a track-info dialog is open or being restored.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio320852_track_types, R.array.Audio320852_track_files);
            if (playlistExpandable)
            {
                // Set flag to indicate that we need to expand the list later
                needRefreshAction = true;
                // Load previously-saved playlist, expanding if needed
                loadPlaylist(!showingTrackInfo && !showingDialog ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // Built synchronously from the four resource arrays, with the same key and
                // activity-class id that expandPlaylist uses and the stored shuffle and repeat
                // modes. No broadcast is involved, so the adapter is set up right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio320852/playlist_771580_688754_320852";
                expander = expander.withResources(this, R.array.Audio320852_track_files, R.array.Audio320852_track_titles,
                   R.array.Audio320852_track_descriptions, R.array.Audio320852_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                Playlist newPlaylist = expander.build();
                playlist = newPlaylist;
                // Set up list
                updateListAdapter();
            }
        }
        else
        {
            // On a fresh start while the manager is busy, the expandability flags are recomputed
            // from the arrays. After a rotation, the values restored from the bundle are kept.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable =
                   Playlist.isExpandable(this, R.array.Audio320852_track_types, R.array.Audio320852_track_files);
            }
            // Update refresh icon if needed
            if (Audio320852_PlaylistManager.isExpanding(this))
            {
                // The options menu does not exist yet during onCreate, so refreshItem is still
                // null. updateRefreshMenu therefore only sets startProgressWhenReady, and
                // onCreateOptionsMenu expands the action view once the item exists.
                updateRefreshMenu();
            }
        }

        // Set up volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The same ad load is repeated by onDelayedAdLoad.
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the current display rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            // rotation stays -1 when no display is available.
            rotation = display.getRotation();
        }

        // Set alternate theme if needed
        applyThemeColors(-1);

    }

    /**
     * onStart and onStop form a pair. Each resource acquired here, the service binding and the
     * three local receivers, is released there. The null and flag checks keep a repeated onStart
     * from binding or registering twice.
     */
    @Override
    protected void onStart()
    {
        // Always call super class for necessary initialization/implementation
        super.onStart();

        // Get player type preference
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind player service
        if (!serviceBound && !bindRequested)
        {
            // Set before the asynchronous bind completes, so a second onStart before
            // onServiceConnected issues no second bind. onStop also unbinds a request that has not
            // connected yet.
            bindRequested = true;
            Intent intent = new Intent("com.evnelia.moba.ml.yuassana.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running. The playerConnection
            // callbacks then fill audioService and serviceBound.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up audio player message receiving
        if (audioServiceReceiver == null)
        {
            // These actions are exactly the ones AudioServiceReceiver.onReceive tests. A new
            // action sent by the service must be added both to this filter and to that if-chain,
            // or it is never delivered.
            IntentFilter filter = new IntentFilter("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED");
            filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED");
            filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED");
            filter.addAction("com.evnelia.moba.ml.yuassana.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Set up ringtone message receiving
        if (setRingtoneReceiver == null)
        {
            // The ringtone result actions match the two branches tested in SetRingtoneReceiver.
            IntentFilter filter = new IntentFilter("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evnelia.moba.ml.yuassana.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Set up playlist manager message receiving
        if (playlistReceiver == null)
        {
            // The five manager actions match the branches of PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter(
               "com.evnelia.moba.ml.yuassana.Audio320852.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evnelia.moba.ml.yuassana.Audio320852.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evnelia.moba.ml.yuassana.Audio320852.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evnelia.moba.ml.yuassana.Audio320852.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evnelia.moba.ml.yuassana.Audio320852.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings the seek bar, times, title and buttons in line with the service. On a first start
        // audioService is still null, so the controls are shown disabled until the connection
        // arrives and syncs again.
        syncPlayerState();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * The menu is rebuilt from XML each time. The share item is forced into the toolbar or removed
     * depending on trackInfoMenuEnabled, and the refresh item is kept only for expandable
     * playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (trackInfoMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            // Kept in a field so updateRefreshMenu and stopRefreshSpinner can expand or collapse
            // its action view later. The field is set to null when the item is removed, which
            // makes those calls do nothing.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                // Applies a request made before the menu existed, such as the one onCreate makes
                // while the manager is expanding.
                updateRefreshMenu();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Hands the already inflated menu to the parent's three-argument variant.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Returns true when this switch or the parent handles the item. Items not marked handled here,
     * such as a repeat choice made with no playlist, are offered to the parent, whose false result
     * is returned unchanged.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean itemHandled = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                // This screen never scrolls to a current track; the item only reports that none is
                // available.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;
            }

            // The list position and current track are stored first so they survive the reload that
            // follows the expansion broadcast.
            case R.id.refresh:
            {
                // Save playlist position and state
                savePlaylistState();
                // Expand playlist and then reload it
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                itemHandled = true;
                break;
            }

            case R.id.repeat_mode_all:
            {
                // Without a playlist the repeat choice is left unhandled and goes to the parent.
                if (playlist != null)
                {
                    // Turn on repeat all songs
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                }
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    // Turn off repeat
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemHandled = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    // Turn on repeat one song
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                }
                break;
            }

            case R.id.share:
            {
                // Text is chosen in order: the service's now-playing text plus a remote item's
                // uri, else a line composed for the playlist's current item, else a generic line
                // with the app name. Example: a playing text "T" from a remote item with uri "u"
                // gives listening_to formatted with "T", then a space, then "u". A title equal to
                // the no_track string is skipped.
                String text = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (text.length() > 0)
                        {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Used only when the service has no track and the activity's list has a
                    // current index.
                    text = getNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                // Launch share intent
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                itemHandled = true;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                // Turn shuffle off
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                itemHandled = false;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                // Turn shuffle on
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.stop:
            {
                // The stop action is sent as a started-service intent addressed to the service's
                // own class. Nothing is sent while unbound, but the item still counts as handled.
                if (audioService != null)
                {
                    // Tell service to stop
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                itemHandled = true;
                break;
            }
        }

        // Handle non-list-specific items
        if (!itemHandled)
        {
            // The parent handles items shared by all screens.
            if (!super.onOptionsItemSelected(item))
            {
                // Not handled by parent, so return false
                return false;
            }
        }

        // All items were handled
        return true;
    }

    /**
     * Runs each time the menu is about to show, so the checked entries also reflect changes made
     * with the indicator buttons. Example: REPEAT_MODE stored as ONE_TRACK checks
     * repeat_mode_single. Any mode other than ONE_TRACK and ALL_TRACKS leaves repeat_mode_off
     * checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int modeId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
                   R.id.shuffle_mode_on);
                MenuItem menuItem = submenu.findItem(modeId);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null)
        {
            SubMenu submenu = repeat.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int modeId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                    {
                        modeId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        modeId = R.id.repeat_mode_all;
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }
                MenuItem menuItem = submenu.findItem(modeId);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each entry carries the track index as its item id and the action as its group id: 6 for
     * track info, 1 for ringtone, 2 for notification sound, 3 for alarm sound and 4 for share.
     * onContextItemSelected decodes both. Nothing is added for an index outside the playlist.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the index yields an item. Otherwise a generic
                // header is shown, and only the sound and share entries can appear.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Devices without telephony never see the ringtone entry, but the notification and
            // alarm entries stay available.
            if (ringtoneMenuEnabled && hasPhoneService())
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Only expandable lists are reconsidered on return from the background. An EXPANDED status
     * from the manager triggers a fresh expansion, and a SAVED status reloads the saved file with
     * a one-day max age. Any other status leaves the current list alone.
     */
    @Override
    protected void onRestart()
    {
        // Always call super class for necessary restart/initialization/implementation
        super.onRestart();

        // Expand or reload the playlist if needed
        if (playlistExpandable)
        {
            AdHelper.refresh();
            // See whether playlist manager has already loaded it or expanded it
            PlaylistStatus status = Audio320852_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Runs on every pause, so the list position, playback state and current index are written even
     * when the activity is not stopped afterwards.
     */
    @Override
    protected void onPause()
    {
        // Always call super class for necessary initialization/implementation
        super.onPause();

        // Store the index of the current list item for next time
        savePlaylistState();

        // Cleared on each pause. onRetainCustomNonConfigurationInstance sets it again when the
        // activity is recreated for a configuration change.
        retainingInstance = false;
    }

    /**
     * An rgb of -1 leaves the control bar background unchanged. The accent color is re-applied to
     * the control icons and texts in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int accentColor)
    {
        // Set the music control background
        if (rgb != -1)
        {
            toolbarColor = rgb;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // Apply theme-appropriate color filters
        applyThemeColors(accentColor);
    }

    /**
     * Request code 50 is the one requestSettingsPermission uses to open the system write-settings
     * screen. If the user granted access, the stored request continues with the storage permission
     * step; otherwise the stored request is dropped. The parent still receives every result, this
     * one included.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Result of the write settings screen
        if (requestCode == 50)
        {
            // Check for required permission now granted
            if (canWriteSettings())
            {
                // Now write permission granted, try it again
                // Make sure request code and track index were saved
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            // Failed to get permission for some reason - reset pending data
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 come from requestRingtonePermission and match the context-menu groups. A
     * granted storage permission sets the pending track as ringtone, notification or alarm sound;
     * a denial or an empty result array does nothing. The pending request is cleared for every
     * code, including codes passed to the parent.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Reset pending data
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Writes the dialog, track-info and menu state under the keys onCreate reads. pendingItem is
     * written only while a fetch is in progress, and its presence alone makes onCreate treat a
     * dialog as showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is up. Otherwise
        // no offset is stored, and restoring gives 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                scrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);

        // Save refresh button state in case it's needed on restore
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        // Both flags must survive so the recreated activity builds the refresh action the same
        // way, even when the manager is still busy and onCreate skips the isExpandable check.
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the now playing text
        savedInstanceState.putString("StatusText", statusText);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding it, then releases
     * what onStart acquired. Clearing titleView and seekBar makes the next syncPlayerState look
     * those views up again.
     */
    @Override
    protected void onStop()
    {
        // Always call super class for necessary shutdown
        super.onStop();

        // Save playlist if expandable and not expanding
        if (playlistExpandable && !Audio320852_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // Stop cache sync
        if (cacheTask != null)
        {
            // cancel(true) allows the running background pass to be interrupted. The task also
            // checks isCancelled between items and skips its redraw when cancelled.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Disconnect from player service
        if (serviceBound || bindRequested)
        {
            // Unbinds whenever a bind was requested, even one that never connected. Both flags are
            // cleared so the next onStart binds again. audioService keeps its reference until
            // onDestroy.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Clear receivers
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Blinking is stopped while the time view is still cached, and the refresh action view is
        // collapsed so a menu built later does not start it.
        stopBlinking();
        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * Any running metadata task is cancelled and the pending item and service reference are
     * dropped before the parent tears down.
     */
    @Override
    protected void onDestroy()
    {
        // Cancel the track info task if necessary
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        // Always call super class for necessary shutdown
        super.onDestroy();
    }

    /**
     * Supplies the layout the parent installs. The recycler lookup in onCreate is used without a
     * null check, so audio_main must contain R.id.recycler; the other lookups tolerate a missing
     * view.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Marks that the instance is being retained across a configuration change, then returns the
     * parent's retained object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

// ------------------------------------------
// Private
// ------------------------------------------

    // ------------------------------------------
    // Activity messaging
    // ------------------------------------------
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Every update is dropped unless the bound service is playing this activity's playlist, so
     * broadcasts about another list never change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Ignore updates that don't apply to current playlist
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }
            if ("com.evnelia.moba.ml.yuassana.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.STATE");
                intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
                // Enum.valueOf needs the extra to hold the exact name of a PlaybackState constant.
                // A missing extra or an unknown name throws instead of being ignored.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state)
                {
                    // Preparing shows the pause button and zeroes the seek position and time
                    // before the new track reports its length.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    // Stopped shows the play button and clears the now-playing text to empty,
                    // unless it already shows no_track, which is left as it is.
                    case Stopped:
                    {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }

                    // Playing re-reads duration, position and title through syncPlayerState, which
                    // also schedules the once-a-second progress updates.
                    case Playing:
                    {
                        syncPlayerState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    // Paused shows the play button and makes the current time blink until playback
                    // resumes or stops.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }
                // Every state change redraws all rows so per-row indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.evnelia.moba.ml.yuassana.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The same value is used as seek bar progress and, formatted, as the current
                    // time, so it must be in the units of the duration that syncPlayerState sets
                    // as the bar's maximum.
                    int position = intent.getIntExtra("com.evnelia.moba.ml.yuassana.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.evnelia.moba.ml.yuassana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track. A real text becomes empty when the
                // service is stopped, unless no_track is already showing.
                if (text != null && text.length() != 0)
                {
                    // Clear the text if playback has stopped
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                else
                {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            }
            else if ("com.evnelia.moba.ml.yuassana.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.evnelia.moba.ml.yuassana.broadcast.ERROR".equals(action))
            {
                // An error message replaces the now-playing line; a null message leaves the line
                // unchanged.
                String errorMessage = intent.getStringExtra("com.evnelia.moba.ml.yuassana.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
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

    private SetRingtoneReceiver setRingtoneReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.evnelia.moba.ml.yuassana.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Handles the manager's results. LOADED and EXPANDED install the shared playlist with the
     * stored modes and resync the service, NOT_LOADED falls back to an expansion, and among the
     * errors only an expansion error ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // seek is computed before the playlist field is replaced, so it asks whether the
            // service has no list or is playing the list about to be replaced.
            if ("com.evnelia.moba.ml.yuassana.Audio320852.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Only hand the new list to the service if it has no list or is playing this one
                boolean seek = (audioService != null &&
                                (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                // Get current repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get and set up playlist
                Playlist newPlaylist = Audio320852_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null)
                {
                    // The stored repeat and shuffle modes override those of the loaded list, so a
                    // mode changed while the load was running is kept.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Update and save the playlist
                    updateListAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved straight back, and savePlaylist also puts it in the
                    // manager's shared slot.
                    savePlaylist();
                    // When the service had no list or was playing the replaced one, it is handed
                    // the new object. audioService is non-null here because seek required it.
                    if (seek)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Update playback position and track data
                    syncPlayerState();

                    // syncPlayerState never starts blinking, so a reload that lands while paused
                    // restarts it here.
                    if (audioService != null && isPlayingCurrentPlaylist()
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.evnelia.moba.ml.yuassana.Audio320852.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
               .equals(action))
            {
                // A failed load starts an expansion from the resource arrays, and its result is
                // handled by the EXPANDED branch below.
                expandPlaylist();
            }
            else if ("com.evnelia.moba.ml.yuassana.Audio320852.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
               .equals(action))
            {
                // Only hand the new list to the service if it has no list or is playing this one
                boolean seek = (audioService != null &&
                                (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                // Get current repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get and set up playlist
                Playlist newPlaylist = Audio320852_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null)
                {
                    // Same handling as LOADED, but without savePlaylist, since expandPlaylist asks
                    // the manager to save after expanding. The refresh progress is collapsed
                    // whether or not a list was available.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    updateListAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (seek)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshSpinner();
            }
            else if ("com.evnelia.moba.ml.yuassana.Audio320852.PlaylistManager.broadcast.PLAYLIST_SAVED"
               .equals(action))
            {
            }
            else if ("com.evnelia.moba.ml.yuassana.Audio320852.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra must name a PlaylistStatus constant for valueOf. Save and load
                // errors are not acted on here, and an expansion error only stops the refresh
                // progress.
                String statusStr = intent.getStringExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        {
                            break;
                        }

                        case ERROR_EXPANDING:
                        {
                            // Just turn off the refresh action
                            stopRefreshSpinner();
                            break;
                        }

                        default:
                        {
                        }
                    }
                }
            }
        }
    }

    // Make the service's current track the current track of the new list and hand the list to the service
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Moves the new list's current index onto the track the service is actually on, copies the
        // service's playback state, then hands the list over. If the service's list matches
        // neither the playlist field nor newPlaylist, the method returns without touching the
        // service.
        if (audioService != null && newPlaylist != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                Playlist.checkState();
                // This compares against the field playlist, which callers have usually set to
                // newPlaylist already.
                if (!serviceList.matches(playlist))
                {
                    if (!serviceList.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // Get the current playlist track index and corresponding track
                    int trackIndex = serviceList.getCurrentIndex();
                    // Example: the service is at index 3 on track X, and after expansion X sits at
                    // index 5 of the new list. getItem(3) no longer matches, indexOf finds 5, and
                    // the new list's current index becomes 5. If the item itself is not found, its
                    // uri is tried.
                    if (trackIndex == -1 ||
                        !AudioItem.areSame(newPlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        // Find it from the service's current track
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1)
                            {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index as it was built.
                    if (newPlaylist.isValidIndex(trackIndex))
                    {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Save playing state
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached whenever the service is bound, newPlaylist is non-null and the early return
            // was not taken, including when the service had no list.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

// ------------------------------------------
// Progress dialog
// ------------------------------------------
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the managed dialogs opened with showDialog. onCreateDialog builds them, and
     * onPrepareDialog fills them or starts work each time they are shown.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Defaults until applyThemeColors runs. activeColor tints the main controls and texts and
     * indicators whose mode is on; inactiveColor tints indicators whose mode is off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Kept so savePlaylistState can read the first fully visible row and updateListAdapter can
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Resolves the active and inactive tint colors and applies them to the control bar. A
     * titleColor of -1 asks for the toolbar theme's text color; if that theme attribute resolves
     * to nothing, activeColor keeps its previous value. The shuffle and repeat indicators start in
     * the inactive tint, and their update methods switch them to active when a mode is on.
     */
    private void applyThemeColors(int titleColor)
    {
        if (titleColor == -1)
        {
            // No accent color yet - take it from the toolbar theme, if any
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0)
            {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, resId));
            }
        }
        else
        {
            activeColor = titleColor;
        }
        inactiveColor = activeColor;

        // The secondary color is derived from the toolbar theme and the active color. Without a
        // toolbar theme both colors are equal, so the indicators look the same whether on or off.
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, resId), activeColor);
        }

        ImageView imageView;
        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;
        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators take the inactive tint here whatever the mode; updateShuffleIndicator and
        // updateRepeatIndicator correct them once the service connects.
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Always yields "audio_event"; it is static and reads no instance state.
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio320852_activity_title);
    }

    /**
     * DIALOG_TRACK_INFO gets an inflated view whose fields onPrepareDialog fills;
     * DIALOG_GETTING_TRACK_INFO is an indeterminate progress dialog. Other ids go to the parent.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater factory = LayoutInflater.from(this);
                // Inflated once per dialog creation and kept in trackInfoView, which
                // onPrepareDialog and onSaveInstanceState read.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                   .setView(trackInfoView)
                   .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Both OK and cancel clear showingTrackInfo, so saved state no longer
                        // reports the dialog as open.
                        showingTrackInfo = false;
                    }
                })
                   .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }

            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancel the running task when the dialog is cancelled
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the fetch and removes the dialog. The next showDialog
                        // then builds a new one, and onPrepareDialog starts a new fetch.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * Called before every display of a managed dialog. For track info it copies the track fields
     * into the view. For the progress dialog it is where the metadata fetch actually starts, so
     * showing DIALOG_GETTING_TRACK_INFO with pendingItem set is how a fetch is requested.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // showTrackInfo sets showingTrackInfo just before showDialog, so the fields are
                // filled only for a deliberate show or a restored one.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView text;
                    text = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (text != null)
                    {
                        // A null or empty title shows the track_has_no_title text instead.
                        text.setText(trackTitle != null && trackTitle.length() > 0 ?
                           trackTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View divider = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section follows the same rule: heading, divider and text are
                    // shown together when the value is non-empty and hidden together otherwise.
                    // showTrackInfo sets artist, album and year to empty, so those three sections
                    // are hidden after a fetch.
                    if (trackArtist != null && trackArtist.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null)
                        {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (text != null)
                        {
                            text.setText(trackArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null)
                        {
                            divider.setVisibility(View.GONE);
                        }
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null)
                        {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (text != null)
                        {
                            text.setText(trackAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null)
                        {
                            divider.setVisibility(View.GONE);
                        }
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null)
                        {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (text != null)
                        {
                            text.setText(trackYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null)
                        {
                            divider.setVisibility(View.GONE);
                        }
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null)
                        {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (text != null)
                        {
                            text.setText(trackShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null)
                        {
                            divider.setVisibility(View.GONE);
                        }
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null)
                        {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (text != null)
                        {
                            text.setText(trackDescription);
                            text.setVisibility(View.VISIBLE);
                            // Set to last scroll position
                            final ScrollView scrollView =
                               (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            // Posting delays the scroll until the current UI message has finished,
                            // giving the dialog a chance to lay out first. scrollY is either the
                            // restored offset or the 0 set by showTrackInfo.
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, scrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null)
                        {
                            divider.setVisibility(View.GONE);
                        }
                        if (text != null)
                        {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            // Live streams query stream metadata through MetadataTask, unless the uri equals
            // lastHtml, in which case the dialog opens with empty metadata. Other items read their
            // details from a packaged asset or from a file path. Each task is stored in
            // trackInfoTask so a cancel or onDestroy can stop it.
            case DIALOG_GETTING_TRACK_INFO:
            {
                AudioItem item = pendingItem;
                if (item != null)
                {
                    // Set up and execute task
                    if (item.source.isLive())
                    {
                        if (isNewHtml(item.uri))
                        {
                            pendingItem = item;
                            Audio320852MetadataDownloadCallback callback = new Audio320852MetadataDownloadCallback(this, item);
                            MetadataTask task = new MetadataTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{ item.uri });
                        }
                        else
                        {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    }
                    else
                    {
                        pendingItem = item;
                        Audio320852TrackInfoLoadedCallback callback = new Audio320852TrackInfoLoadedCallback(this, item);
                        if (item.isAsset())
                        {
                            AssetMetadataTask task = new AssetMetadataTask(callback);
                            trackInfoTask = task;
                            try
                            {
                                String uri = item.uri;
                                String folder = (playlist != null ? playlist.folder : null);
                                // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3" from
                                // the assets. A null or empty folder opens "a.mp3".
                                String fileName = (folder != null && !"".equals(folder) ? folder + "/" + uri : uri);
                                task.execute(new AssetFileDescriptor[]{ getAssets().openFd(fileName) });
                            }
                            catch (IOException e)
                            {
                                // If the asset cannot be opened, the task and pending item are
                                // dropped, and a runnable built with this activity and the item is
                                // posted instead.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Audio320852ShowTrackInfoRunnable(this, item));
                                }
                            }
                        }
                        else
                        {
                            FileInfoTask task = new FileInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{ item.uri });
                        }
                    }
                }
                else
                {
                    // Without a pending item no task runs; a runnable built with this activity is
                    // posted instead.
                    if (handler != null)
                    {
                        handler.post(new Audio320852UnableToGetTrackInfoRunnable(this));
                    }
                }
                break;
            }

            default:
            {
            }

        }
    }

    /**
     * showingTrackInfo and pendingItem survive rotation through the bundle. trackInfoTask is the
     * running fetch, cleared by showTrackInfo, by a cancel or by onDestroy. These fields are
     * package-visible.
     */
    boolean showingTrackInfo;
    AudioItem pendingItem;
    /**
     * volatile makes writes visible across threads. The value is saved and restored under the
     * LastBad7Html key.
     */
    volatile String lastHtml;
    TrackInfoTask trackInfoTask;

    /**
     * True for a non-null value that differs from lastHtml; for example "a" is new while lastHtml
     * is null, and null is never new.
     */
    private boolean isNewHtml(String html)
    {
        return (html != null && !html.equals(lastHtml));
    }

    /**
     * Text for the info dialog, filled by showTrackInfo or restored from the bundle and read by
     * onPrepareDialog.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Vertical offset of the dialog's scroll view, captured at save time and reset to 0 for each
     * new dialog.
     */
    int scrollY;

    /**
     * Static entry point that takes the activity explicitly, so code that only holds an
     * Audio320852 reference can deliver metadata.
     */
    static void showTrackInfo(Audio320852 audio, AudioItem item, TrackMetadata metadata)
    {
        audio.showTrackInfo(item, metadata);
    }

    /**
     * Clears the fetch state at once, then does the UI work on the handler. The progress dialog is
     * removed before the info dialog is shown, so the two are never up together. With no handler
     * nothing is shown.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Compared by identity with TrackMetadata.empty(), the value passed when a
                    // fetch was skipped, so that case shows only the item title and an empty
                    // stream section.
                    if (metadata == null || metadata == TrackMetadata.empty())
                    {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    else
                    {
                        String lineSep = System.getProperty("line.separator");
                        // Example: item title "T" with stream title "S" gives "T", two line
                        // separators, then "S". An empty stream title leaves just "T".
                        trackTitle = (metadata.getStreamTitle().length() > 0 ?
                           item.title + lineSep + lineSep + metadata.getStreamTitle() : item.title);
                        final String statusText = getString(metadata.online != 0 ? R.string.metadata_status_online :
                           R.string.metadata_status_offline);
                        // Builds five lines: online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, joined by the
                        // platform line separator.
                        trackShoutcast = new StringBuilder()
                           .append(statusText).append(lineSep)
                           .append(getString(R.string.metadata_current_listeners,
                              metadata.currentListeners, metadata.uniqueListeners)).append(lineSep)
                           .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(lineSep)
                           .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(lineSep)
                           .append(getString(R.string.metadata_bitrate, metadata.bitrate))
                           .toString();
                    }
                    // Cleared so onPrepareDialog hides the artist, album and year sections. The
                    // description comes from the item and the scroll restarts at the top.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    scrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Root of the info dialog's layout; null until onCreateDialog has built that dialog.
     */
    View trackInfoView;

    /**
     * Moves the activity list's current index, then asks the service to play that index. Nothing
     * is sent if the adapter has no item at that index or no service reference exists yet.
     */
    private void playTrack(final int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(index) : null);
        if (item != null && audioService != null)
        {
            // Hand the playlist to the service and start playing the track
            audioService.setPlaylist(playlist);
            // startIndex is zeroed and auto-play turned off before the play request, matching the
            // other places that hand a list to the service.
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView makes the next syncPlayerState replace the title with the
            // service's now-playing text and look the view up again.
            titleView = null;
            // A started service keeps running without a binding. Binding here with the same intent
            // restores the reference, and onServiceConnected then calls syncPlayerState.
            if (!serviceBound)
            {
                bindRequested = true;
                // Player state is synced once the service is connected
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            syncPlayerState();
        }
    }

    /**
     * Uses isSameAs, so a different Playlist object describing the same list still counts as
     * current.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    protected RecyclerView recyclerView;

    /**
     * Creates the adapter on the first call and swaps in the playlist on later ones, scrolls to
     * the saved row, then runs any pending auto-play. It returns early when there is no
     * RecyclerView.
     */
    private void updateListAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio320852));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        // Restore saved scrolling position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // listIndex is written by savePlaylistState; 0 is used when nothing was saved.
            int pos = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(pos);
            }
        }

        // Play the requested track, or the first track if auto play is pending
        if (playlist != null && audioService != null)
        {
            // Auto-play needs both a list and a service reference. If either is missing, the
            // requests stay pending for onServiceConnected.
            if (autoPlayTrack >= 0)
            {
                boolean serviceHasSameList = playlist.isSameAs(audioService.getPlaylist());
                // A request plays only when the service is stopped, or paused on another list.
                // Example: paused on this same list, nothing plays and the listener's place is
                // kept.
                if (audioService.isStopped() || (audioService.isPaused() && !serviceHasSameList))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (pendingAutoPlay)
            {
                boolean serviceHasSameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceHasSameList))
                {
                    playTrack(0);
                }
            }
            else
            {
                // Nothing was pending, so pendingAutoPlay needs no reset.
                return;
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * A named preferences file that holds the shuffle and repeat modes. The list position and
     * track state use the activity's own getPreferences file instead.
     */
    private SharedPreferences getActivityPreferences()
    {
        return getSharedPreferences("com.evnelia.moba.ml.yuassana.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as the default. Because the default is a non-null name, the
     * fallback to the playlist or service runs only when no preferences object is returned. A
     * stored name that is not a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getActivityPreferences();
        Playlist.RepeatMode repeatMode;
        if (prefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else
        {
            repeatMode = null;
        }
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                return playlist.repeatMode;
            }
            if (audioService != null)
            {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, using the PLAYLIST_MODE key and a SEQUENTIAL default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getActivityPreferences();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
               Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else
        {
            shuffleMode = null;
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, the playlist's playback state name and its current
     * index. Nothing is written before the layout manager exists.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example with an empty list, so 0 is stored
            // instead.
            if (position == -1)
            {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);
                    if (playlist != null)
                    {
                        // playbackState must be non-null here, since its name is written.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before this method
                    // returns rather than later in the background.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Places a template playlist with key, id and current modes in the manager's shared slot,
     * passes the resource array ids in the intent, and starts the manager. The refresh progress
     * starts at once, or later once the menu exists.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio320852.PlaylistManager.action.EXPAND", null,
           getApplicationContext(), Audio320852_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio320852/playlist_771580_688754_320852";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio320852_PlaylistManager.setSharedPlaylist(expander.build());
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILES_RES_ID",
           R.array.Audio320852_track_files);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TITLES_RES_ID",
           R.array.Audio320852_track_titles);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
           R.array.Audio320852_track_descriptions);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.TRACK_TYPES_RES_ID",
           R.array.Audio320852_track_types);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", "Audio320852_playlist.json");
        // Saving is requested here, and the EXPANDED branch of PlaylistManagerReceiver does not
        // call savePlaylist itself.
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshMenu();
    }

    /**
     * Expands the refresh item's action view if the menu exists; otherwise it sets
     * startProgressWhenReady so onCreateOptionsMenu does it later. The flag is also saved across
     * rotation.
     */
    private void updateRefreshMenu()
    {
        boolean startLater;
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startLater = false;
        }
        else
        {
            // The menu item isn't ready yet, so start when it is
            startLater = true;
        }
        startProgressWhenReady = startLater;
    }

    /**
     * Collapses the refresh action view if present and clears any deferred start, so a menu
     * created afterwards does not expand it.
     */
    private void stopRefreshSpinner()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private SeekBar seekBar;

    /**
     * cacheSession is cleared when the cache service disconnects. cacheTask is the running
     * CacheSyncTask, cancelled in onStop.
     */
    private CacheSession cacheSession;
    private CacheSyncTask cacheTask;

    /**
     * Read from PodcastPreferences in onStart; the intents built in this file send player type 0.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * -1 means no auto-play track is requested, and pendingAutoPlay asks for the first track.
     */
    private int autoPlayTrack = -1;
    private boolean pendingAutoPlay;

    private boolean retainingInstance;

    /**
     * The display rotation captured in onCreate, or -1 when no display was found.
     */
    private int rotation = -1;
    private int toolbarColor;

    // Flag indicating whether playlist can be expanded
    private boolean playlistExpandable;

    /**
     * refreshItem is the menu's refresh entry while it exists; startProgressWhenReady remembers an
     * expansion requested before it existed.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set only for expandable
     * playlists.
     */
    private boolean needRefreshAction;

    /**
     * Feature switches: each one gates one context-menu entry and its handler.
     * trackInfoMenuEnabled controls the share action in the toolbar.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean trackInfoMenuEnabled = true;

    // ========================================================================
    // Context menu item click handling
    // ========================================================================

    // For storing the ringtone type in case we have to request storage permission
    private int pendingRequestCode = -1;
    /**
     * A ringtone request waiting for a permission. The request code is 1, 2 or 3 as in the
     * context-menu groups, and -1 in both fields means none is pending.
     */
    private int pendingTrackIndex = -1;

    /**
     * The item id holds the track index set by onCreateItemContextMenu, and the group id selects
     * the action. Play entries (groups 14 and 15) and a queued cache-and-play leave the switch and
     * reach the final return true. Every other known group returns true directly, and unknown
     * groups go to the parent.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int index = menuItem.getItemId();
        // An id of -1 carries no track index, so the parent handles the item.
        if (index != -1)
        {
            AudioItem item;

            switch (menuItem.getGroupId())
            {
                // Groups 1 to 3 share one flow. If writing system settings is allowed, the storage
                // permission step runs now; otherwise the user is first sent to the settings
                // screen, and the request resumes in onActivityResult.
                case 1:
                {
                    if (ringtoneMenuEnabled)
                    {
                        // Setting a ringtone needs permission to write settings
                        if (canWriteSettings())
                        {
                            requestRingtonePermission(1, index);
                        }
                        else
                        {
                            requestSettingsPermission(1, index);
                        }
                    }
                    return true;
                }

                case 2:
                {
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestRingtonePermission(2, index);
                        }
                        else
                        {
                            requestSettingsPermission(2, index);
                        }
                    }
                    return true;
                }

                case 3:
                {
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestRingtonePermission(3, index);
                        }
                        else
                        {
                            requestSettingsPermission(3, index);
                        }
                    }
                    return true;
                }

                case 4:
                {
                    if (shareMenuEnabled)
                    {
                        // Shares the item's composed text, or a line with the app name if that
                        // text is empty. A missing item or playlist shows an error toast instead,
                        // and no activity starts.
                        Intent intent = null;
                        if (playlist != null)
                        {
                            item = playlist.getItem(index);
                            if (item != null)
                            {
                                String text = getNowPlayingText(item);
                                if (text.length() == 0)
                                {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                }
                                // Launch share intent
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                   .show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                               .show();
                        }
                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    return true;
                }

                // Storing the item and showing the progress dialog starts the fetch, because
                // onPrepareDialog launches the task.
                case 6:
                {
                    // Track info
                    if (playlist != null)
                    {
                        item = playlist.getItem(index);
                        if (item != null)
                        {
                            item.source.isLive();
                            pendingItem = item;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    return true;
                }

                // Cache and play builds the play intent the service should run once the file is
                // cached, wraps it in a PendingIntent and gives it to the cache service. A bound
                // cache service gets it directly; otherwise it goes inside a DOWNLOAD intent with
                // AUTOPLAY true. Only downloadable, non-live items qualify.
                case 11:
                {
                    // Cache and play
                    if (playlist != null)
                    {
                        item = playlist.getItem(index);
                        if (item != null && item.isDownloadable() && !item.source.isLive())
                        {
                            // A fresh id is used as the PendingIntent request code. PendingIntents
                            // with the same request code and an equal intent resolve to the same
                            // token, so a distinct code keeps this one separate from earlier ones.
                            int id = IdGenerator.next();
                            Playlist playlistCopy = playlist;
                            String title = item.title;
                            Intent intent = new Intent("com.evnelia.moba.ml.yuassana.audio.action.PLAY",
                               null, this, AudioService.class);
                            intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", index);
                            intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
                            if (playlistCopy != null)
                            {
                                intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_ID", playlistCopy.id);
                            }
                            intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_MANAGER_PREFIX",
                               Audio320852_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TITLE", title);
                            }
                            // The play intent also carries a PendingIntent that starts the
                            // manager's load of the saved playlist file, along with the list id
                            // and the manager prefix.
                            Intent loadIntent = Audio320852_PlaylistManager.createLoadIntent(this,
                               "Audio320852_playlist.json");
                            intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYLIST_LOAD_INTENT",
                               PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, id, intent, 0);
                            if (pendingIntent != null)
                            {
                                if (cacheService != null)
                                {
                                    cacheService.download(item.uri, false, true, pendingIntent);
                                }
                                else
                                {
                                    intent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD",
                                       null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", true);
                                    intent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                // Leaves the switch so the closing analytics calls run. A null
                                // PendingIntent instead shows an error toast and returns true.
                                break;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                               Toast.LENGTH_LONG).show();
                        }
                    }
                    return true;
                }

                // Cache only runs the same download as group 11, but without an autoplay intent.
                case 12:
                {
                    // Cache only
                    if (playlist != null)
                    {
                        item = playlist.getItem(index);
                        if (item != null && item.isDownloadable() && !item.source.isLive())
                        {
                            if (cacheService != null)
                            {
                                cacheService.downloadFile(item.uri);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DOWNLOAD",
                                   null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    return true;
                }

                // Cancelling needs a bound cache service; without one nothing happens.
                case 13:
                {
                    // Cache clear
                    if (playlist != null && cacheService != null)
                    {
                        item = playlist.getItem(index);
                        if (item != null)
                        {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    return true;
                }

                case 15:
                case 14:
                {
                    // Play/Restart track at index
                    playTrack(index);
                    break;
                }

                // Pause and stop act only when the service is playing this list and index is its
                // current track. Chosen on any other row, they do nothing.
                case 16:
                {
                    // Pause the current track
                    if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                           null, this, audioService.getClass());
                        startService(intent);
                    }
                    return true;
                }

                case 17:
                {
                    // Stop the current track
                    if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                           null, this, audioService.getClass());
                        startService(intent);
                    }
                    return true;
                }

                // Restart seeks to 0 when index is the playing track; otherwise it only resets the
                // stored cache progress, which needs the cache service. Rows are redrawn only when
                // one of these happened.
                case 18:
                {
                    // Restart
                    boolean restarted = false;

                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        {
                            // Seek the current track to the beginning
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                            restarted = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                            restarted = true;
                        }

                        if (restarted)
                        {
                            // Notify adapter to update track info
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                }

                // Deletes through the bound cache service, or with a DELETE intent to the cache
                // service when unbound.
                case 19:
                {
                    // Delete from cache
                    if (playlist != null)
                    {
                        item = playlist.getItem(index);
                        if (item != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteItem(item.uri);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.evnelia.moba.ml.yuassana.AudioCache.action.DELETE",
                                   null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.evnelia.moba.ml.yuassana.extra.FROM_URI", item.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    return true;
                }

                default:
                {
                    return super.onContextItemSelected(menuItem);
                }
            }

            // Record the event
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    // Before API 23 no extra permission is needed to write settings
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Records the pending request, then asks the user to confirm opening the system write-settings
     * page for this package. A confirmed visit comes back to onActivityResult with code 50;
     * declining or cancelling clears the pending request.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
           new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                switch (whichButton)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // Call the system settings activity and in onActivityResult handle the returned data
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.evnelia.moba.ml.yuassana"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * This is the second permission step, storage write access. If it is already granted the sound
     * is set at once. Otherwise the system request goes out, after a confirm dialog when the
     * platform asks for a rationale, and onRequestPermissionsResult finishes the work. The pending
     * fields are set first because both later paths read them.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int permission = ContextCompat.checkSelfPermission(this,
           Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
               Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                   new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        switch (whichButton)
                        {
                            // Uses pendingRequestCode rather than the parameter because this runs
                            // later, inside the listener. Declining clears both pending fields.
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Call the system permission dialog to ask user for permission
                                ActivityCompat.requestPermissions(Audio320852.this, new String[]{
                                   Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                      pendingRequestCode);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                // Call the system permission dialog to ask user for permission
                // The callback is onRequestPermissionsResult
                ActivityCompat.requestPermissions(this,
                   new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                   requestCode);
            }
        }
        else
        {
            // Permission already granted, do it
            switch (requestCode)
            {
                // Codes 1, 2 and 3 map to ringtone, notification and alarm, as in
                // onRequestPermissionsResult.
                case 1:
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2:
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3:
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default:
                {
                    break;
                }
            }
            // The pending request is cleared here only on the already-granted path; the other
            // paths clear it in their callbacks.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and branches on the button it is given.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
       DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The last text given to setTrackTitle. It is saved in the bundle and compared with no_track
     * to decide whether to clear it.
     */
    private String statusText;


    /**
     * Checks in order: external storage mounted, a playlist, a valid index, a non-live item, and
     * telephony for the ringtone type only. Each failure shows its own toast. The work is passed
     * to SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setRingtone(int index, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem item = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
                if (item != null)
                {
                    // Live streams can't be used as ringtones
                    if (!item.source.isLive())
                    {
                        // Check for cellular phone capability if setting ringtone
                        if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                        {
                            // Start an intent on a service to set the ringtone
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // The folder travels with the item so the service can locate the
                            // item's file.
                            intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.AUDIO_FOLDER",
                               playlist.folder);
                            intent.putExtra("com.evnelia.moba.ml.yuassana.SetRingtoneService.RINGTONE_TYPE",
                               ringtoneType);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                               Toast.LENGTH_LONG)
                               .show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                           getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                           Toast.LENGTH_LONG)
                           .show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                       .show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                   .show();
            }
        }
        else
        {
            Toast.makeText(this,
               getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
               Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A null TelephonyManager counts as having phone service. Example: a tablet reporting
     * PHONE_TYPE_NONE gets false, so the ringtone entry is hidden while notification and alarm
     * sounds still work.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // No telephony if the phone type is none
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /* ========================================================================
    Activity messaging
    ======================================================================== */
    private LocalBroadcastManager broadcastManager;

    /**
     * Asks the manager to load the saved playlist file, with the max age as an extra.
     * PlaylistManagerReceiver handles the LOADED and NOT_LOADED replies.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio320852.PlaylistManager.action.LOAD", null,
           this, Audio320852_PlaylistManager.class);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", "Audio320852_playlist.json");
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        // Start the service to either load the saved list or expand the preset list
        startService(intent);
    }

    /**
     * The activity's current list. It may be replaced by the service's copy in onServiceConnected
     * or by the manager's list in PlaylistManagerReceiver, and it stays null until one of the load
     * paths completes.
     */
    private Playlist playlist;

    /**
     * Shared by all instances; isParentReachable queries it with the "material" argument.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * The parent activity classes come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * The list is placed in the manager's shared slot before the SAVE request starts.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.evnelia.moba.ml.yuassana.Audio320852.PlaylistManager.action.SAVE", null, this,
           Audio320852_PlaylistManager.class);
        intent.putExtra("com.evnelia.moba.ml.yuassana.PlaylistManager.extra.FILENAME", "Audio320852_playlist.json");
        Audio320852_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play hands the list to the service and plays its current index. Prev and next go to the
     * service only when it is playing this list; otherwise they move this list's own pointer and
     * redraw the rows. The two indicators toggle shuffle and cycle repeat, each with a toast.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            final int id = v.getId();
            Intent intent;
            if (id == R.id.play)
            {
                // Start playing
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist, index 0 is requested.
                    intent.putExtra("com.evnelia.moba.ml.yuassana.extra.TRACK_INDEX", (playlist != null ?
                       playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.evnelia.moba.ml.yuassana.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    // Record the event
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // Go to previous track
                if (isPlayingCurrentPlaylist())
                {
                    // The bound service moves within its own list, and the rows update through the
                    // broadcasts that follow.
                    Intent prevIntent = new Intent(audioService.getRewindAction(), null, this,
                       audioService.getClass());
                    startService(prevIntent);
                }
                // Not playing this list, so just move the current track of the playlist
                else if (playlist != null)
                {
                    // Only the local pointer moves; nothing starts playing.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                       .show();
                }
            }
            else if (id == R.id.next)
            {
                // Advance to next track
                if (isPlayingCurrentPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getSkipAction(), null, this,
                       audioService.getClass());
                    startService(nextIntent);
                }
                // Not playing this list, so just move the current track of the playlist
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                       .show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggle shuffle mode
                Playlist.ShuffleMode currentMode = getShuffleMode();
                // Any mode other than SEQUENTIAL counts as on, so the tap turns it off.
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycle repeat mode
                Playlist.RepeatMode currentMode = getRepeatMode();
                // The cycle runs OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with
                // its own toast.
                switch (currentMode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }

            }
        }
    }

    /**
     * Applies the mode to the service and to the activity list, updates the indicator, stores it
     * under REPEAT_MODE for getRepeatMode, and shows the message only if it is non-empty. Menu
     * choices pass null, so they show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // If service is running, send message
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // save mode
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Show a message
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Turning shuffle on reorders the activity list at once, before the service's list is
     * considered.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null)
        {
            // The service's list takes the new mode even when it holds a different playlist.
            servicePlaylist.shuffleMode = shuffleMode;
            // Only reshuffle if not the same tracks as this list
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (
                playlist == null || !servicePlaylist.hasSameOrder(playlist)))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // save mode
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Show a message
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * SHUFFLE only re-tints the current image active. SEQUENTIAL also resets the drawable before
     * tinting it inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton indicatorView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorView != null)
        {
            switch (shuffleMode)
            {
                case SHUFFLE:
                {
                    indicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SEQUENTIAL:
                default:
                {
                    indicatorView.setImageDrawable(getResources()
                       .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one image. ALL_TRACKS and OFF share the plain repeat image and
     * differ only in tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView indicatorView = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorView != null)
        {
            switch (repeatMode)
            {
                case ONE_TRACK:
                {
                    indicatorView.setImageDrawable(getResources()
                       .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS:
                {
                    indicatorView.setImageDrawable(getResources()
                       .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(ThemeUtils.resolveColor(this,
                       R.attr.colorPrimary));
                    indicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case OFF:
                default:
                {
                    indicatorView.setImageDrawable(getResources()
                       .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * One Toast instance is kept and its text replaced, so rapid mode changes reuse a single toast
     * instead of creating one per change.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    /**
     * Maps a RingtoneManager type to its display string and throws for any other type. Every
     * caller in this file passes TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getRingtoneTypeName(int type)
    {
        int ringtoneType;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                ringtoneType = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                ringtoneType = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                ringtoneType = R.string.alarm_sound;
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(ringtoneType);
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only when showPause is true and the
     * service is on this list; for example, a service playing another list still shows play.
     */
    private void updatePlayPauseButtons(boolean showPause)
    {
        boolean playing = (showPause && isPlayingCurrentPlaylist());
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Service refs
    private AudioService audioService;
    /**
     * cacheService is filled by cacheConnection. serviceBound is true between connect and
     * disconnect, and bindRequested covers the gap before the connection arrives.
     */
    private AudioCacheService cacheService;
    private boolean serviceBound;
    private boolean bindRequested = false;
    private boolean cacheBound;

    /**
     * On connect, player state is synced, blinking resumes if paused, and the lists are
     * reconciled. A non-empty service list equal to this one replaces the activity's copy, while
     * an empty or missing service list receives ours. Pending auto-play runs next, then the
     * indicators are refreshed.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Get service rep
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            // Initialize player state
            syncPlayerState();

            if (audioService != null && isPlayingCurrentPlaylist()
                && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // Use the service's copy of this list
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // From here the activity and the service share one Playlist object, so
                        // changes made through either reference are seen by both.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // Covers both a null service list and an empty one.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Unlike updateListAdapter, this plays the requested track without checking
                // whether the service is stopped or paused.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay)
                {
                    // Play first track
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service switches to its file and loads this screen's cache file. A
     * disconnect clears the flag and cacheSession.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.loadCache("Audio320852_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Looks up the seek bar on each call. If the service is playing this list, the bar is enabled
     * and synced with duration, position and title, user drags seek the service, and
     * progressRunnable is scheduled while playing. Otherwise every control resets to a disabled
     * no_track state. If the layout has no seek bar, nothing changes.
     */
    private void syncPlayerState()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    // Sync track length and title
                    seekBar.setMax(audioService.getDuration());
                    // The title comes from the service only when there is no cached title view, no
                    // saved text, or the text is no_track. An error message already shown by the
                    // receiver is therefore kept.
                    if (titleView == null || statusText == null ||
                       statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Sync seeker bar position
                    int position = audioService.getPosition();
                    String formatted;
                    // -1 from getPosition means the position is unknown, and the bar and label
                    // show zero.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        formatted = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        formatted = "0:00";
                    }
                    setCurrentTime(formatted);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // The first update is scheduled one second ahead, and progressRunnable keeps
                    // rescheduling while playing.
                    if (audioService.isPlaying())
                    {
                        // Update the progress bar every second while playing
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on every sync.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser)
                    {
                        // Make sure service hasn't terminated before an update is complete
                        if (fromUser && audioService != null)
                        {
                            // When the service is on another list, dragging only moves the time
                            // label.
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(position);
                            }
                            setCurrentTime(TimeFormatter.format(position));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                // Sync play/pause button state
                updatePlayPauseButtons(audioService.isPlaying());
                // Skips the disabled reset below.
                return;
            }
            // Init controls as disabled until a selection is made from the list
            seekBar.setEnabled(false);
            // The no-track reset also redraws the rows so none shows as playing.
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // Notify adapter to update track info
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Zeroes the progress and the time label without touching the enabled state or the maximum.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Flipped on each blink tick.
     */
    private boolean blinkVisible = false;

    // Blinks the current time while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Does nothing until setCurrentTime has looked up the time view.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * blinkTimer is assigned once at construction; the null check only guards that field.
     */
    private void startBlinking()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    private void stopBlinking()
    {
        // Blinking is stopped only when the time view exists, so a stop before the view is
        // looked up leaves it running.
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Created when the activity is constructed, so it posts to the main thread's looper.
     * showTrackInfo and the asset error path use it to run UI work there.
     */
    private final Handler handler = new Handler();

    // Updates the seek bar once a second while playing
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Reschedules itself every 1000 ms only while the service reports playing, so the
            // chain ends by itself on pause or stop.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // -1 means the position is unknown, and the label shows "0:00".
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
                    // Check again in a second so the seeker bar moves
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Looks the view up once and caches it; calls made before the layout contains the view do
     * nothing.
     */
    private void setCurrentTime(String formatted)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(formatted);
        }
    }

    /**
     * Same lookup-once pattern as setCurrentTime, for the total time.
     */
    private void setTotalTime(String formatted)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(formatted);
        }
    }

    /**
     * Cached view references. titleView and seekBar are cleared in onStop; the others stay cached
     * for the instance's lifetime.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Builds "title (artist, album, year)" from the non-empty parts, appends the uri for remote
     * items, and formats the result into listening_to. Examples with title T: artist A, album B
     * and year Y give "T (A, B, Y)"; only album B and year Y give "T (B, Y)"; only Y gives "T
     * (Y)"; none gives "T". An item with no title uses its uri, or an empty string.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String title = "";

        // Get the title of the current track
        if (item != null)
        {
            title = item.title;
            if (title != null && title.length() > 0)
            {
                // Add artist, album and year
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear)
                {
                    title = title + " (";
                    if (hasArtist)
                    {
                        title = title + artist;
                        if (hasAlbum)
                        {
                            title = title + ", " + album;
                        }
                        if (hasYear)
                        {
                            title = title + ", " + year;
                        }
                    }
                    else
                    {
                        // With no artist, the parentheses start with the album, or with the year
                        // alone, so no leading comma appears.
                        if (!hasAlbum)
                        {
                            if (hasYear)
                            {
                                title = title + year;
                            }
                        }
                        else
                        {
                            title = title + album;
                            if (hasYear)
                            {
                                title = title + ", " + year;
                            }
                        }
                    }
                    title = title + ")";
                }
                // Append the URI for remote items
                if (item.isRemote())
                {
                    // The space keeps the uri apart from the title text.
                    if (title.length() > 0)
                    {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
            }
            else
            {
                title = item.uri;
                if (title == null || title.length() <= 0)
                {
                    title = "";
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * statusText is updated even when the view cannot be found, so saved state still holds the
     * latest text.
     */
    private void setTrackTitle(String text)
    {
        // Save the now playing text
        statusText = text;

        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }
        playTrack(position);

        // Record the event
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and a file exists at the
     * path the service reports.
     */
    private boolean cacheFileExists(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0
           && new File(cacheService.getItemPath(fileName)).exists();
    }

    // ========================================================================
    // Private classes
    // ========================================================================

    /**
     * Brings the cache states of the playlist's items in line with the cached files and the player state.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean>
    {
        /**
         * Must be assigned before execute, since doInBackground reads the activity's playlist and
         * services from a worker thread.
         */
        Audio320852 activity;

        /**
         * Reconciles each playlist item's cache record with the files on disk and with the player.
         * It returns true when any record changed, so onPostExecute redraws the list, and stops
         * early if cancelled.
         */
        @Override
        protected Boolean doInBackground(Object... objects)
        {
            Playlist list = activity.playlist;
            boolean needNotify = false;
            if (list != null && activity.cacheService != null)
            {
                boolean cacheEnabled = NetworkUtils.isCacheAllowed();
                boolean downloadEnabled = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null)
                {
                    boolean sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentServiceTrack = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    needNotify = false;
                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String uriKey = item.uri;
                            boolean currentTrack = item.matches(currentServiceTrack);
                            // Only records the cache service reports as ready are reconciled.
                            if (activity.cacheService.isItemReady(uriKey))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uriKey);
                                // A cached flag is kept only if caching is allowed and the file
                                // exists; otherwise it is cleared. Example: a cached file deleted
                                // from storage flips the flag to false.
                                if (cacheItem.cached)
                                {
                                    if (!(cacheEnabled && activity.cacheFileExists(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setItemFlag(uriKey, false);
                                        needNotify = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED record becomes cached when its file is present
                                    // and caching is allowed; otherwise it returns to NONE.
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        activity.cacheService.setItemFlag(uriKey, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemState(uriKey, CacheItem.CacheState.NONE);
                                    }
                                    needNotify = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued download starts only when downloading is allowed and
                                // the item is downloadable and not live.
                                if (downloadEnabled && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.source.isLive())
                                    {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                   && (!sameList || !currentTrack))
                                {
                                    // A PLAYING or STREAMING record on a track that is no longer
                                    // current becomes STOPPED.
                                    activity.cacheService.setItemState(uriKey, CacheItem.CacheState.STOPPED);
                                    needNotify = true;
                                }
                            }
                            // The current track's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped player leaves the
                            // record unchanged.
                            if (sameList && currentTrack)
                            {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemState(uriKey, newState);
                                needNotify = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound player, only the cached flag and DOWNLOADED records are
                    // reconciled, and playback states are left alone.
                    int count = activity.playlist.size();
                    needNotify = false;
                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String uriKey = item.uri;
                            if (activity.cacheService.isItemReady(uriKey))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uriKey);
                                if (cacheItem.cached)
                                {
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uriKey, false);
                                }
                                else
                                {
                                    // Records that are neither cached nor DOWNLOADED need no
                                    // change here.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        activity.cacheService.setItemFlag(uriKey, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemState(uriKey, CacheItem.CacheState.NONE);
                                    }
                                }
                                needNotify = true;
                            }
                        }
                    }
                }
            }
            return needNotify;
        }

        @Override
        protected void onCancelled()
        {
        }

        /**
         * Redraws rows only for an uncancelled pass that changed something, and only while the
         * RecyclerView exists.
         */
        @Override
        protected void onPostExecute(Boolean result)
        {
            if (!isCancelled() && result && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
