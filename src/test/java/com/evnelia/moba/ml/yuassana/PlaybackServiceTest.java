/*
 * Drives AudioService and SoundboardService in Robolectric by calling onStartCommand with the
 * intents the screens send. Robolectric's ShadowMediaPlayer answers for the media, so tracks
 * prepare and finish as the main looper's clock is advanced. setUp registers three three-second
 * files and records each playback broadcast as a short "ACTION extra" string; drainEvents idles
 * the looper, then returns and clears what has arrived, so each assertion sees only the events
 * since the previous drain. The tests cover transport actions, track advance and repeat, asset
 * folders, loading another list on request, cached versus streamed sources, errors, audio focus
 * and the soundboard's own actions.
 */
package com.evnelia.moba.ml.yuassana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** AudioService and SoundboardService driven by their intents, as the screens send them. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {

    /**
     * Every extra name is this prefix plus a suffix; the broadcast actions use the broadcast
     * prefix built in setUp.
     */
    private static final String EXTRA = "com.evnelia.moba.ml.yuassana.extra.";
    /**
     * Only sources registered with ShadowMediaPlayer can be prepared, and these three paths are
     * the ones setUp registers.
     */
    private static final String[] FILES = {"/sdcard/Music/one.mp3", "/sdcard/Music/two.mp3", "/sdcard/Music/three.mp3"};
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        // Every track lasts 3 s; it is prepared on the next turn of the main looper.
        for (String file : FILES)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(3000, 0));
        IntentFilter filter = new IntentFilter();
        // These five actions are the playback broadcasts recorded in events.
        for (String action : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"})
            filter.addAction("com.evnelia.moba.ml.yuassana.broadcast." + action);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // The recorded extra is STATE, else NOW_PLAYING_TEXT, else ERROR_MESSAGE, and
                // SEEK_POSITION replaces any of them when present; for example a STATE_CHANGED
                // with STATE "Paused" becomes "STATE_CHANGED Paused", a POSITION_CHANGED with
                // SEEK_POSITION 2000 becomes "POSITION_CHANGED 2000", and a TRACK_CHANGED with
                // none of them is recorded as just "TRACK_CHANGED".
                String extra = i.getStringExtra(EXTRA + "STATE");
                if (extra == null) extra = i.getStringExtra(EXTRA + "NOW_PLAYING_TEXT");
                if (extra == null) extra = i.getStringExtra(EXTRA + "ERROR_MESSAGE");
                if (i.hasExtra(EXTRA + "SEEK_POSITION")) extra = "" + i.getIntExtra(EXTRA + "SEEK_POSITION", -1);
                // Keeps only the text after the action's last dot.
                events.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1) + (extra != null ? " " + extra : ""));
            }
        }, filter);
    }

    /** A screen's list, with three local files in place of its asset clips. */
    private Playlist screenList(String number) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("com.evnelia.moba.ml.yuassana.Audio" + number, "");
        // For number "318248" the key is "Audio318248/playlist_771580_688754_318248", the same
        // form assetList uses.
        expander.key = "Audio" + number + "/playlist_771580_688754_" + number;
        String[] none = {"", "", ""};
        // Files, titles, descriptions and types are parallel arrays of equal length, here with the
        // type "file" for each of the three tracks.
        return expander.expand(FILES, new String[]{"Track one", "Track two", "Track three"}, none,
                new String[]{"file", "file", "file"}).build();
    }

    private void send(AudioService service, String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, service.getClass());
        // Pass -1 for actions that take no track; the extra is then left out entirely.
        if (trackIndex >= 0)
            intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        // Every call uses start id 1.
        service.onStartCommand(intent, 0, 1);
    }

    /**
     * Idles first so posted broadcasts and prepare callbacks arrive, then copies and clears the
     * list.
     */
    private List<String> drainEvents() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> copy = new ArrayList<>(events);
        events.clear();
        return copy;
    }

    @Test
    public void audioServicePlaysPausesResumesSeeksSkipsRewindsAdvancesAndStops() {
        AudioService service = Robolectric.setupService(AudioService.class);
        Playlist playlist = screenList("318248");
        service.setPlaylist(playlist);
        // With auto play off, nothing starts before the first PLAY intent, so the state is still
        // Stopped.
        service.startIndex = 0;
        service.setAutoPlay(false);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());

        send(service, service.getPlayAction(), 1);
        // Playing index 1 gives, in this order, Preparing, the track change, the track's title and
        // then Playing once the shadow player has prepared.
        assertEquals(Arrays.asList("STATE_CHANGED Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Track two",
                "STATE_CHANGED Playing"), drainEvents());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(1, playlist.getCurrentIndex());
        // 3000 is the duration registered for each file in setUp.
        assertEquals(3000, service.getDuration());
        assertEquals("Track two", service.getNowPlayingText());
        assertEquals(false, service.isStreaming());

        // Lets the track run for one second, so the pause has a non-zero position to keep.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        send(service, service.getPauseAction(), -1);
        assertEquals(Arrays.asList("STATE_CHANGED Paused"), drainEvents());
        int pausedAt = service.getPosition();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Half a second later the position has not moved while paused.
        assertEquals(pausedAt, service.getPosition());
        // The play button sends the current index again: the paused track resumes where it was.
        send(service, service.getPlayAction(), 1);
        assertEquals(Arrays.asList("STATE_CHANGED Playing"), drainEvents());
        assertEquals(pausedAt, service.getPosition());

        // seekTo is called directly rather than by intent and is reported as POSITION_CHANGED with
        // the new position in ms.
        service.seekTo(2000);
        assertEquals(Arrays.asList("POSITION_CHANGED 2000"), drainEvents());
        assertEquals(2000, service.getPosition());

        // Skip moves from index 1 to 2 and rewind back to 1; their events are drained but not
        // checked.
        send(service, service.getSkipAction(), -1);
        drainEvents();
        assertSame(playlist.getItem(2), service.getCurrentItem());
        send(service, service.getRewindAction(), -1);
        drainEvents();
        assertSame(playlist.getItem(1), service.getCurrentItem());

        // At the end of a track the next one starts; after the last one (repeat off) the service stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        // 3.1 s covers the 3000 ms track, so index 2 now plays; the next 3.1 s ends index 2, the
        // last track, and the service stops.
        assertSame(playlist.getItem(2), service.getCurrentItem());
        assertEquals(true, service.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals(true, service.isStopped());
        drainEvents();

        // With one-track repeat, index 0 is still current and playing after its 3000 ms have
        // passed, instead of moving on to index 1.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        send(service, service.getPlayAction(), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertEquals(true, service.isPlaying());
        drainEvents();

        send(service, service.getStopAction(), -1);
        // Stop reports only the Stopped state and drops the track, so hasTrack is false and there
        // is no current item.
        assertEquals(Arrays.asList("STATE_CHANGED Stopped"), drainEvents());
        assertEquals(false, service.hasTrack());
        assertEquals(null, service.getCurrentItem());
    }

    @Test
    public void screenListPlaysItsAssetClipFromThePlaylistFolder() {
        // Every source now gets three seconds, so the asset paths need no registration one by one.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.key = "Audio318248/playlist_771580_688754_318248";
        // The four arrays give the list's files, titles, descriptions and types, read from this
        // screen's resources.
        Playlist playlist = expander.withResources(context, R.array.Audio318248_track_files, R.array.Audio318248_track_titles,
                R.array.Audio318248_track_descriptions, R.array.Audio318248_track_types).build();
        AudioService service = Robolectric.setupService(AudioService.class);
        service.setPlaylist(playlist);
        // Index 2 plays from the package assets, so it counts as a local track, not a stream.
        send(service, service.getPlayAction(), 2);
        drainEvents();
        assertEquals(true, service.isPlaying());
        assertEquals(false, service.isStreaming());
        // Without the folder the clip is not found: the player reports an error and stops.
        playlist.folder = "";
        send(service, service.getPlayAction(), 1);
        List<String> got = drainEvents();
        // The last event is ERROR followed by the exception's class name and message.
        assertEquals(true, got.get(got.size() - 1).startsWith("ERROR java.io.FileNotFoundException"));
        assertEquals(true, service.isStopped());
    }

    @Test
    public void trackOfAnotherScreensListPlaysFromItsOwnFolderFromZero() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Playlist first = assetList("324094", R.array.Audio324094_track_files, R.array.Audio324094_track_titles,
                R.array.Audio324094_track_descriptions, R.array.Audio324094_track_types);
        Playlist second = assetList("318248", R.array.Audio318248_track_files, R.array.Audio318248_track_titles,
                R.array.Audio318248_track_descriptions, R.array.Audio318248_track_types);
        // Both lists give the same URI at index 1, so only the playlist tells the two tracks
        // apart.
        assertEquals(first.getUri(1), second.getUri(1));
        AudioService service = Robolectric.setupService(AudioService.class);
        service.setPlaylist(first);
        send(service, service.getPlayAction(), 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // The first list's track 1 is left paused at about 1000 ms.
        send(service, service.getPauseAction(), -1);

        // The second screen hands its own list: its track two (same name, other folder) starts from 0.
        service.setPlaylist(second);
        send(service, service.getPlayAction(), 1);
        drainEvents();
        assertSame(second.getItem(1), service.getCurrentItem());
        // 0 rather than 1000: the paused position belonged to the other list's track.
        assertEquals(0, service.getPosition());
        assertEquals(true, service.isPlaying());

        // Play on the paused track of the same list resumes where it stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        send(service, service.getPauseAction(), -1);
        send(service, service.getPlayAction(), 1);
        // The resumed position is the 1000 ms played on the second list's track.
        assertEquals(1000, service.getPosition());
        assertEquals(true, service.isPlaying());
    }

    /** A screen's list as the screen builds it: its arrays, its clips in its own asset folder. */
    private Playlist assetList(String number, int files, int titles, int descriptions, int types) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("com.evnelia.moba.ml.yuassana.Audio" + number, "");
        // Same key form as screenList.
        expander.key = "Audio" + number + "/playlist_771580_688754_" + number;
        return expander.withResources(context, files, titles, descriptions, types).build();
    }

    @Test
    public void playRequestForAnotherListLoadsItThenPlays() {
        AudioService service = Robolectric.setupService(AudioService.class);
        // The load request targets a PlaylistManager class named only by string and travels as an
        // immutable PendingIntent.
        Intent load = new Intent("com.evnelia.moba.ml.yuassana.Audio318248.PlaylistManager.action.LOAD")
                .setClassName(context, "com.evnelia.moba.ml.yuassana.Audio318248_PlaylistManager");
        // The play request names a playlist id the service does not hold, together with the way to
        // load it.
        Intent play = new Intent("com.evnelia.moba.ml.yuassana.audio.action.PLAY", null, context, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 2)
                .putExtra(EXTRA + "PLAYLIST_ID", "com.evnelia.moba.ml.yuassana.Audio318248")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        // Holding no list with that id, the service sends the load request, which shows up as a
        // started service, and does not play.
        assertEquals(load.getAction(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        assertEquals(true, service.isStopped());

        // Another list loaded meanwhile does not serve the request.
        AudioService.onPlaylistLoaded(screenList("318250"));
        drainEvents();
        assertEquals(true, service.isStopped());
        Playlist loaded = screenList("318248");
        // With the requested id, the service adopts this very instance and plays the requested
        // index 2.
        AudioService.onPlaylistLoaded(loaded);
        drainEvents();
        assertSame(loaded, service.getPlaylist());
        assertSame(loaded.getItem(2), service.getCurrentItem());
        assertEquals(true, service.isPlaying());
    }

    @Test
    public void downloadedRemoteTrackPlaysFromTheCacheAndAnotherStreams() {
        // The shadow player answers for both addresses from the media info registered below.
        String cached = "http://127.0.0.1:9/cached.mp3", remote = "http://127.0.0.1:9/remote.mp3";
        AudioCacheMap cache = new AudioCacheMap();
        cache.setPath(cached, "/sdcard/cache/cached.mp3");
        cache.setDownloaded(cached, true);
        // The cache map is registered statically, so the finally block unregisters it and later
        // tests see no cached entry.
        AudioCacheService.registerCacheMap("audio_cache.dat", cache);
        try {
            // The cached URL itself is not registered, only its cache path, which item 0 is
            // expected to play from without streaming; item 1 has no cache entry and streams.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/cache/cached.mp3"), new ShadowMediaPlayer.MediaInfo(3000, 0));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(remote), new ShadowMediaPlayer.MediaInfo(3000, 0));
            String[] none = {"", ""};
            // Type "url" for both entries of the list with id "web".
            Playlist playlist = new Playlist.PlaylistExpander("web", "").expand(new String[]{cached, remote}, none, none,
                    new String[]{"url", "url"}).build();
            AudioService service = Robolectric.setupService(AudioService.class);
            service.setPlaylist(playlist);
            send(service, service.getPlayAction(), 0);
            drainEvents();
            assertEquals(true, service.isPlaying());
            assertEquals(false, service.isStreaming());
            send(service, service.getPlayAction(), 1);
            drainEvents();
            assertEquals(true, service.isPlaying());
            assertEquals(true, service.isStreaming());
        } finally {
            AudioCacheService.registerCacheMap("audio_cache.dat", null);
        }
    }

    @Test
    public void unplayableSourceReportsAnErrorAndStops() {
        AudioService service = Robolectric.setupService(AudioService.class);
        String url = "http://127.0.0.1:9/missing.mp3";
        // addException makes setting this data source throw the given IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("no such file"));
        // The URL action carries the address as intent data and needs no playlist.
        service.onStartCommand(new Intent("com.evnelia.moba.ml.yuassana.audio.action.URL", Uri.parse(url)), 0, 1);
        List<String> got = drainEvents();
        assertEquals("ERROR java.io.IOException: no such file", got.get(got.size() - 1));
        assertEquals(true, service.isStopped());
    }

    @Test
    public void focusLossPausesAndAGainResumesOnlyWhatTheLossPaused() {
        AudioService service = Robolectric.setupService(AudioService.class);
        service.setPlaylist(screenList("318248"));
        send(service, service.getPlayAction(), 0);
        drainEvents();
        // Starting playback requested and obtained audio focus.
        assertEquals(AudioService.FocusState.FOCUSED, service.focusState);

        // The test calls the service's focus listener directly, standing where the AudioManager
        // would call it.
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(true, service.isPaused());
        // The gain resumes playback because the transient loss was what paused it.
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(true, service.isPlaying());

        // After a pause by action, a focus gain leaves the track paused.
        send(service, service.getPauseAction(), -1);
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(true, service.isPaused());

        // A lasting loss drops the focus; the next play asks for it again.
        send(service, service.getPlayAction(), 0);
        // A lasting loss both pauses and drops the focus state to NO_FOCUS.
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(AudioService.FocusState.NO_FOCUS, service.focusState);
        assertEquals(true, service.isPaused());
        send(service, service.getPlayAction(), 0);
        assertEquals(AudioService.FocusState.FOCUSED, service.focusState);
        assertEquals(true, service.isPlaying());
    }

    @Test
    public void soundboardRestartsAPlayingTrackFromZeroAndHandlesItsActions() {
        SoundboardService service = Robolectric.setupService(SoundboardService.class);
        Playlist playlist = screenList("318248");
        service.setPlaylist(playlist);
        send(service, service.getPlayAction(), 0);
        drainEvents();
        assertEquals(true, service.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1000, service.getPosition());
        // A second PLAY of the index already playing restarts it from 0 with no broadcast at all.
        send(service, service.getPlayAction(), 0);
        assertEquals(Arrays.asList(), drainEvents());
        assertEquals(0, service.getPosition());
        assertEquals(true, service.isPlaying());

        // The soundboard has its own action prefix; each action below is sent with no track index.
        String prefix = "com.evnelia.moba.ml.yuassana.soundboard.action.";
        send(service, prefix + "PAUSE", -1);
        assertEquals(true, service.isPaused());
        send(service, prefix + "PLAY_IF_PAUSED", -1);
        assertEquals(true, service.isPlaying());
        send(service, prefix + "PAUSE_IF_PLAYING", -1);
        assertEquals(true, service.isPaused());
        // Skip moves from index 0 to 1 and rewind back to 0.
        send(service, prefix + "SKIP", -1);
        drainEvents();
        assertSame(playlist.getItem(1), service.getCurrentItem());
        send(service, prefix + "REWIND", -1);
        drainEvents();
        assertSame(playlist.getItem(0), service.getCurrentItem());
        send(service, prefix + "STOP", -1);
        assertEquals(true, service.isStopped());
        // The audio service's own actions mean nothing here.
        send(service, "com.evnelia.moba.ml.yuassana.audio.action.PLAY", 0);
        assertEquals(true, service.isStopped());

        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:9/live"), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // A URL with no title streams, and its address becomes the now-playing text.
        service.onStartCommand(new Intent(prefix + "URL", Uri.parse("http://127.0.0.1:9/live")), 0, 1);
        drainEvents();
        assertEquals(true, service.isPlaying());
        assertEquals(true, service.isStreaming());
        assertEquals("http://127.0.0.1:9/live", service.getNowPlayingText());
    }

    @Test
    public void soundboardAsksForLastingFocus() {
        SoundboardService service = Robolectric.setupService(SoundboardService.class);
        service.setPlaylist(screenList("318248"));
        send(service, service.getPlayAction(), 0);
        drainEvents();
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The last focus request asked for AUDIOFOCUS_GAIN, the lasting gain rather than a
        // transient one.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(audioManager).getLastAudioFocusRequest().audioFocusRequest.getFocusGain());
    }
}
