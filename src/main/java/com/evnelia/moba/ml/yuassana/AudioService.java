package com.evnelia.moba.ml.yuassana;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

import playback.Player;
import playback.PlayerAction;

/**
 * Plays the tracks of the current Playlist. Screens bind it (START) and send it control intents
 * (PLAY with TRACK_INDEX, PAUSE, STOP, SKIP = next, REWIND = previous); it reports through local
 * broadcasts, owns the audio focus and shows a notification while a track is loaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from playItem until onPrepared or an error. Only Playing and Paused count as
     * a loaded track when startPlayback decides whether to resume.
     */
    enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Tracks whether this service holds the focus, so a request or abandon is not repeated.
     */
    enum FocusState { FOCUSED, NO_FOCUS }

    /**
     * Prefix of every broadcast and extra name. Receivers must build the same strings.
     */
    private static final String PREFIX = "com.evnelia.moba.ml.yuassana.";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running instance, for the playlist managers' static hooks; null when none runs. */
    private static volatile AudioService instance;

    /**
     * Written only through setPlaybackState, which broadcasts each change.
     */
    volatile PlaybackState playbackState = PlaybackState.Stopped;
    Player player;
    FocusListener focusListener;
    FocusState focusState = FocusState.NO_FOCUS;

    /** One-shot start offset (ms) of the next track started by startPlayback; 0 = from the beginning. */
    int startIndex;

    /**
     * Null before any list is set and after a URL is played outside a list.
     */
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    /** The list the current item was loaded from: items of other lists may share its uri. */
    private volatile Playlist currentList;
    private volatile String currentSource;
    private volatile boolean streaming;
    private boolean autoPlay;
    /**
     * Offset in ms for the track being prepared. onPrepared uses it and sets it back to 0.
     */
    private int startOffset;
    /**
     * True only while a pause came from a focus loss. A user pause or a new track clears it.
     */
    private boolean resumeOnFocusGain;
    private AudioFocusRequest focusRequest;
    private String notificationText = "";
    /**
     * Main-thread handler, because onPlaylistLoaded may be called from a worker thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** A PLAY request that waits for its playlist to be loaded, and the list the manager loaded. */
    private Intent pendingRequest;
    /**
     * Written on the manager's thread and read on the main thread in processPending.
     */
    private volatile Playlist loadedPlaylist;

    @Override
    public void onCreate() {

        super.onCreate();
        instance = this;
        player = new Player(this, this, this);
        focusListener = new FocusListener(this);
    }

    @Override
    public void onDestroy() {

        // The reference is cleared only if no newer instance has replaced it.
        if (instance == this)
            instance = null;
        player.release();
        onTrackRelease();
        releaseAudioFocus();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {

        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action;
        // START only binds; a null intent or missing action, as on a restart, is ignored.
        if (intent != null && (action = intent.getAction()) != null) {
            switch (action) {
                case "com.evnelia.moba.ml.yuassana.audio.action.PLAY": startPlayback(intent); break;
                case "com.evnelia.moba.ml.yuassana.audio.action.PAUSE": pausePlayback(true); break;
                case "com.evnelia.moba.ml.yuassana.audio.action.SKIP": skipTrack(); break;
                case "com.evnelia.moba.ml.yuassana.audio.action.STOP": stopPlayback(); break;
                case "com.evnelia.moba.ml.yuassana.audio.action.REWIND": rewindTrack(); break;
                case "com.evnelia.moba.ml.yuassana.audio.action.URL": startUrlPlayback(intent); break;
                case "com.evnelia.moba.ml.yuassana.audio.action.PAUSE_IF_PLAYING": pauseIfPlaying(); break;
                case "com.evnelia.moba.ml.yuassana.audio.action.PLAY_IF_PAUSED": playIfPaused(intent); break;
            }
        }
        // Not sticky: after the process is killed, the system does not recreate the service until
        // another start request arrives.
        return START_NOT_STICKY;
    }

    /**
     * The action strings returned here must stay equal to the case labels in onStartCommand.
     */
    public String getPlayAction() {

        return "com.evnelia.moba.ml.yuassana.audio.action.PLAY";
    }

    public String getPauseAction() {

        return "com.evnelia.moba.ml.yuassana.audio.action.PAUSE";
    }

    public String getStopAction() {

        return "com.evnelia.moba.ml.yuassana.audio.action.STOP";
    }

    public String getSkipAction() {

        return "com.evnelia.moba.ml.yuassana.audio.action.SKIP";
    }

    public String getRewindAction() {

        return "com.evnelia.moba.ml.yuassana.audio.action.REWIND";
    }

    /** Value of the PLAYER_TYPE extra of the broadcasts; screens send and expect 0. */
    int getSourceType() {

        return 0;
    }

    /** PLAYER_TYPE while the track streams from the network. */
    int getAlternateSourceType() {

        return 0;
    }

    // ---- what the screens read and set ----

    public Playlist getPlaylist() {

        return playlist;
    }

    /** Replaces the list; playback starts by itself only when auto-play is on and nothing plays. */
    public void setPlaylist(Playlist p) {

        // The list is replaced even while a track plays. currentList keeps the list that track
        // came from.
        playlist = p;
        if (autoPlay && p != null && isStopped() && p.getCurrentItem() != null)
            playItem(p.getCurrentItem(), null, 0);
    }

    public void setAutoPlay(boolean on) {

        autoPlay = on;
    }

    public AudioItem getCurrentItem() {

        return currentItem;
    }

    public PlaybackState getPlaybackState() {

        return playbackState;
    }

    public boolean isPlaying() {

        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {

        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {

        return playbackState == PlaybackState.Stopped;
    }

    /** A track is prepared: duration, position and the now-playing text are valid. */
    public boolean hasTrack() {

        return player != null && player.isPrepared();
    }

    /** The current track comes from the network, not from the package or a local file. */
    public boolean isStreaming() {

        return streaming;
    }

    public int getPosition() {

        // -1 stands for no player.
        return player != null ? player.getPosition() : -1;
    }

    public int getDuration() {

        return player != null ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {

        if (player != null && player.supports(PlayerAction.SEEK_TO)) {
            player.seekTo(ms);
            // Subclasses get the position as decimal text, e.g. "90000" for 1 min 30 s.
            onProgressChanged(String.valueOf(ms), getDuration());
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", ms));
        }
    }

    /** "Title (Artist, Album, Year)" of the current track; the source when it has no item; "" if none. */
    public String getNowPlayingText() {

        AudioItem item = currentItem;
        if (item == null)
            return currentSource != null ? currentSource : "";
        // E.g. title "Song", artist "A", empty album and year "1999" give "Song (A, 1999)". With
        // no tags the result is just "Song".
        StringBuilder details = new StringBuilder();
        for (String part : new String[]{item.artist, item.album, item.year}) {
            if (part != null && !part.isEmpty())
                details.append(details.length() > 0 ? ", " : "").append(part);
        }
        String title = getTrackTitle();
        return details.length() > 0 ? title + " (" + details + ")" : title;
    }

    /** Plain title of the current track, else its uri, else "". */
    String getTrackTitle() {

        AudioItem item = currentItem;
        if (item == null)
            return currentSource != null ? currentSource : "";
        // An empty title counts as missing.
        return item.title != null && !item.title.isEmpty() ? item.title : item.uri;
    }

    public Playlist.RepeatMode getRepeatMode() {

        Playlist p = playlist;
        return p != null ? p.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {

        Playlist p = playlist;
        if (p != null)
            p.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode() {

        Playlist p = playlist;
        return p != null ? p.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    // ---- actions ----

    /**
     * Plays item TRACK_INDEX of the current list. A request for another list (PLAYLIST_ID) waits
     * until that list is loaded through its PLAYLIST_LOAD_INTENT. The track already loaded from
     * this list keeps playing, or resumes when paused.
     */
    void startPlayback(Intent intent) {

        String listId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
        Playlist p = playlist;
        // A request that names no list uses the current one. One that names another list, or
        // arrives with no list set, is parked, and a newer request replaces a parked one.
        if (listId != null && (p == null || !listId.equals(p.id))) {
            pendingRequest = intent;
            PendingIntent load = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
            try {
                // With no load intent, the request stays parked until a manager reports that list.
                if (load != null)
                    load.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent is reported, and the request stays parked.
                sendError(e.toString());
            }
            return;
        }
        // The parked branch returns before this, so the offset survives until the waiting request
        // runs. From here on it is used once, even if the list then proves empty.
        int offset = startIndex;
        startIndex = 0;
        if (p == null || p.size() == 0)
            return;
        int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", 0);
        // A list that was never played has no current index (-1): start at the first track.
        if (!p.isValidIndex(index))
            index = 0;
        p.setCurrentIndex(index);
        AudioItem item = p.getItem(index);
        // While Preparing, neither state holds, so the track is loaded again with the offset.
        if (AudioItem.areSame(item, currentItem) && p.isSameAs(currentList) && (isPlaying() || isPaused()))
            resumePlayback();
        else
            playItem(item, null, offset);
    }

    /** Pauses the playing track; userRequested is false for a pause on audio focus loss. */
    void pausePlayback(boolean userRequested) {

        if (isPlaying()) {
            player.pause();
            // Only a pause caused by a focus loss arms the resume on the next focus gain.
            resumeOnFocusGain = !userRequested;
            setPlaybackState(PlaybackState.Paused);
            setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
            updateNotification();
        }
    }

    void stopPlayback() {

        // This is also the end state of errors and of a list that cannot advance. The list itself
        // is kept, so PLAY can start again.
        player.reset();
        onTrackReset();
        currentItem = null;
        currentSource = null;
        streaming = false;
        releaseAudioFocus();
        setPlaybackState(PlaybackState.Stopped);
        updateNotification();
    }

    /** Next track in play order (the screens' next button). */
    void skipTrack() {

        Playlist p = playlist;
        // When advance returns false, nothing changes here.
        if (p != null && p.advance(Playlist.AdvanceReason.MANUAL))
            playItem(p.getCurrentItem(), null, 0);
    }

    /** Previous track in play order (the screens' previous button). */
    void rewindTrack() {

        Playlist p = playlist;
        if (p != null && p.previous())
            playItem(p.getCurrentItem(), null, 0);
    }

    /** Plays the single URL given as the intent's data, outside any playlist. */
    void startUrlPlayback(Intent intent) {

        Uri uri = intent.getData();
        if (uri != null) {
            // With the list dropped, completion stops playback, and skip and rewind do nothing.
            playlist = null;
            playItem(null, uri.toString(), 0);
        }
    }

    void pauseIfPlaying() {

        if (isPlaying())
            pausePlayback(true);
    }

    void playIfPaused(Intent intent) {

        if (isPaused())
            resumePlayback();
    }

    private void resumePlayback() {

        if (isPaused()) {
            // Focus is asked for again, but the start does not depend on it being granted.
            requestAudioFocus();
            player.start();
            onTrackStart();
            setPlaybackState(PlaybackState.Playing);
            setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
            updateNotification();
        }
    }

    /**
     * Loads item (or, when item is null, the stream at url) and prepares it; onPrepared starts it
     * at offset ms.
     */
    private void playItem(AudioItem item, String url, int offset) {

        // Reset first, so the previous source and its prepared state are gone before the new one
        // is set.
        player.reset();
        onTrackReset();
        currentItem = item;
        // The list at load time is kept here, and startPlayback compares against it.
        currentList = playlist;
        currentSource = item == null ? url : null;
        startOffset = offset;
        String cachedPath = getCachedPath(item);
        // A bare url, or a remote item with no downloaded copy, counts as streaming.
        streaming = item == null || (item.isRemote() && cachedPath.isEmpty());
        // A new track never resumes on a later focus gain.
        resumeOnFocusGain = false;
        // Preparing first: the screens read the new now-playing text when it arrives.
        setPlaybackState(PlaybackState.Preparing);
        onTrackChanged(item != null ? item.uri : null);
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        requestAudioFocus();
        try {
            if (item == null) {
                player.setDataSource(url, false);
            } else if (item.isAsset()) {
                Playlist p = playlist;
                // E.g. folder "music" and uri "a.mp3" give "music/a.mp3". With no folder the uri
                // alone is used.
                String folder = p != null && p.folder != null ? p.folder : "";
                AssetFileDescriptor fd = getAssets().openFd(folder.isEmpty() ? item.uri : folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(cachedPath.isEmpty() ? item.uri : cachedPath, !item.source.isLive());
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            onPlayerError(e.toString());
        }
    }

    /** Path of the downloaded copy of a remote item in the screens' cache ("audio_cache.dat"), else "". */
    static String getCachedPath(AudioItem item) {

        AudioCacheMap cache = AudioCacheService.findCacheMap("audio_cache.dat");
        // Returns "" rather than null, so callers test isEmpty().
        return item != null && item.isRemote() && cache != null && cache.isCached(item.uri) ? cache.getPath(item.uri) : "";
    }

    @Override
    public void onPrepared(MediaPlayer mp) {

        // The player has started the track already (playback.Player).
        if (startOffset > 0 && player.supports(PlayerAction.SEEK_TO))
            player.seekTo(startOffset);
        // Cleared after use, so a later track does not inherit the seek.
        startOffset = 0;
        onTrackStart();
        setPlaybackState(PlaybackState.Playing);
        setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
    }

    /** End of a track: the next one in play order, the same one again (repeat one), or stop. */
    @Override
    public void onCompletion(MediaPlayer mp) {

        onTrackEnd();
        Playlist p = playlist;
        if (p != null && p.advance(Playlist.AdvanceReason.COMPLETED))
            playItem(p.getCurrentItem(), null, 0);
        else
            stopPlayback();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {

        onPlayerError(getString(R.string.audio_error_unable_to_play, getTrackTitle()) + " (" + what + ", " + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion as
        // well.
        return true;
    }

    private void onPlayerError(String message) {

        // Stops first, so receivers see the Stopped state before the ERROR broadcast.
        stopPlayback();
        sendError(message);
    }

    private void sendError(String message) {

        broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    void setPlaybackState(PlaybackState state) {

        playbackState = state;
        // Broadcasts on every call, even when the state is unchanged.
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", state.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", streaming ? getAlternateSourceType() : getSourceType()));
    }

    private void broadcast(Intent intent) {

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // ---- notification ----

    void setNotificationText(String text) {

        notificationText = text;
    }

    /** Shows the notification in the foreground while a track is loaded; removes it when stopped. */
    void updateNotification() {

        // Stopped removes the notification and leaves the foreground. Preparing, Playing and
        // Paused all keep it.
        if (isStopped()) {
            stopForeground(true);
            return;
        }
        // On Android 8 and later a channel must exist before posting. Creating it again with the
        // same id is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setSmallIcon(isPlaying() ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setOngoing(true)
                .build();
        // Calling startForeground again with the same id replaces the shown notification.
        startForeground(NOTIFICATION_ID, notification);
    }

    // ---- audio focus ----

    AudioAttributes getAudioAttributes() {

        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    AudioFocusRequest getFocusRequest() {

        // Built once and reused, because abandoning needs the same request object that was used to
        // request.
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        return focusRequest;
    }

    void requestAudioFocus() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Asked for only when not already held. A denied request leaves NO_FOCUS, and playback
            // goes on anyway.
            if (focusState != FocusState.FOCUSED && focusListener != null && focusListener.requestFocus(getFocusRequest()))
                focusState = FocusState.FOCUSED;
        } else if (focusState != FocusState.FOCUSED && focusListener != null && focusListener.requestFocus(AudioManager.STREAM_MUSIC)) {
            focusState = FocusState.FOCUSED;
        }
    }

    void releaseAudioFocus() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // If the abandon is refused, the state stays FOCUSED.
            if (focusState == FocusState.FOCUSED && focusListener != null && focusListener.abandonFocus(getFocusRequest()))
                focusState = FocusState.NO_FOCUS;
        } else if (focusState == FocusState.FOCUSED && focusListener != null && focusListener.abandonFocus()) {
            focusState = FocusState.NO_FOCUS;
        }
    }

    /** Loss pauses (a lasting loss also drops the focus); a gain resumes a pause that a loss caused. */
    void onAudioFocusChange(int change) {

        switch (change) {
            case AudioManager.AUDIOFOCUS_LOSS:
                // A lasting loss marks the focus as gone, so the next play asks for it again.
                focusState = FocusState.NO_FOCUS;
                pausePlayback(false);
                break;
            // Transient and duck losses keep FOCUSED, and a later GAIN can resume.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                pausePlayback(false);
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                focusState = FocusState.FOCUSED;
                if (resumeOnFocusGain)
                    resumePlayback();
                // Cleared even when nothing resumed, so a later gain cannot resume an old pause.
                resumeOnFocusGain = false;
                break;
        }
    }

    // ---- hooks for subclasses ----

    protected void onProgressChanged(String progress, long duration) {
    }

    /**
     * Gets the item's uri, or null when a url outside any list plays.
     */
    protected void onTrackChanged(String url) {
    }

    protected void onTrackStart() {
    }

    protected void onTrackEnd() {
    }

    protected void onTrackReset() {
    }

    protected void onTrackRelease() {
    }

    // ---- playlist managers ----

    /** A manager loaded p (worker thread): a PLAY request waiting for it runs on the main thread. */
    static void onPlaylistLoaded(Playlist p) {

        // The volatile instance is read once, so a concurrent destroy cannot null it between the
        // check and the use.
        AudioService service = instance;
        if (service != null && p != null) {
            // Only the newest loaded list is kept, and processPending uses whichever list arrived
            // last.
            service.loadedPlaylist = p;
            service.handler.post(new ProcessPendingRunnable(service, p.id));
        }
    }

    /**
     * A manager expanded a list and hands over the expanded list. The screens hand the expanded
     * list to the service themselves; a PLAY request still waiting for that list is served by the
     * expanded one's load.
     */
    static void onPlaylistExpanded(Playlist expanded) {
    }

    /** Runs the PLAY request that waits for list id, once that list has been loaded. */
    void processPending(String id) {

        Intent request = pendingRequest;
        Playlist p = loadedPlaylist;
        // Runs only if the waiting request names this id. A load of another list leaves the
        // request parked.
        if (request != null && p != null && id != null && id.equals(request.getStringExtra(PREFIX + "extra.PLAYLIST_ID"))) {
            // Cleared before startPlayback, which may park a new request.
            pendingRequest = null;
            // The list is set first, so startPlayback finds the ids equal and does not park the
            // request again.
            setPlaylist(p);
            startPlayback(request);
        }
    }

    /** Requests and abandons the audio focus and reports focus changes to the service. */
    static class FocusListener implements AudioManager.OnAudioFocusChangeListener {

        private final AudioService service;
        private final AudioManager audioManager;

        FocusListener(AudioService service) {

            this.service = service;
            audioManager = (AudioManager) service.getSystemService(AUDIO_SERVICE);
        }

        boolean requestFocus(AudioFocusRequest request) {

            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @SuppressWarnings("deprecation")
        boolean requestFocus(int streamType) {

            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {

            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @SuppressWarnings("deprecation")
        boolean abandonFocus() {

            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {

            service.onAudioFocusChange(focusChange);
        }
    }
}
