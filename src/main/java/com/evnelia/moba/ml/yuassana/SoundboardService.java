/*
 * Plays soundboard tracks on top of AudioService. onStartCommand maps each incoming intent action
 * string to a playback method, and the get*Action methods return the same strings so other code
 * can build matching intents. Audio focus is requested and released through focusListener, with
 * focusState keeping the service from asking twice or abandoning focus it does not hold. Once the
 * player is prepared, the state becomes Playing and the notification is refreshed.
 */
package com.evnelia.moba.ml.yuassana;

import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import playback.PlayerAction;

/**
 * Audio player service for soundboard tracks
 */
public class SoundboardService extends AudioService {

    protected AudioFocusRequest focusRequest = null;

    /**
     * Pressing play while a track is already playing first seeks to 0 before delegating, so a
     * repeated tap replays the sound from the start; the supports check skips the seek for players
     * that cannot seek.
     */
    @Override
    final void startPlayback(Intent intent) {

        // Restart the current track from the beginning if it is already playing
        if (playbackState == PlaybackState.Playing && player != null && player.supports(PlayerAction.SEEK_TO)) {
            player.seekTo(0);
        }
        super.startPlayback(intent);
    }

    @Override
    public final String getPlayAction() {

        return "com.evnelia.moba.ml.yuassana.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {

        return "com.evnelia.moba.ml.yuassana.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {

        return "com.evnelia.moba.ml.yuassana.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {

        return "com.evnelia.moba.ml.yuassana.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {

        return "com.evnelia.moba.ml.yuassana.soundboard.action.REWIND";
    }

    @Override
    final int getSourceType() {

        return 1;
    }

    @Override
    final int getAlternateSourceType() {

        return 2;
    }

    /**
     * Built once and cached, so releaseAudioFocus passes the same object to abandonFocus that
     * requestAudioFocus used. Accepting delayed gain lets the system grant focus later instead of
     * refusing it, and willPauseWhenDucked tells the system the app handles ducking itself.
     */
    @Override
    final AudioFocusRequest getFocusRequest() {

        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }

        return focusRequest;
    }

    @Override
    final void requestAudioFocus() {

        // API 26 and later use the AudioFocusRequest, older versions the stream-based call.
        // focusState only becomes FOCUSED when the listener returns true, so a failed request
        // leaves it unchanged and the next call asks again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusState != FocusState.FOCUSED && focusListener != null && focusListener.requestFocus(getFocusRequest())) {
                focusState = FocusState.FOCUSED;
            }
        }
        else //noinspection deprecation
            if (focusState != FocusState.FOCUSED && focusListener != null && focusListener.requestFocus(AudioManager.STREAM_MUSIC)) {
                focusState = FocusState.FOCUSED;
            }
    }

    @Override
    final void releaseAudioFocus() {

        // Mirrors requestAudioFocus: focus is abandoned only while held, and focusState drops to
        // NO_FOCUS only if the abandon succeeds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            if (focusState == FocusState.FOCUSED && focusListener != null && focusListener.abandonFocus(getFocusRequest())) {
                focusState = FocusState.NO_FOCUS;
            }
        }
        else //noinspection deprecation
            if (focusState == FocusState.FOCUSED && focusListener != null && focusListener.abandonFocus()) {
                focusState = FocusState.NO_FOCUS;
            }
    }

    @Override
    protected final void onProgressChanged(String progress, long duration) {

    }

    @Override
    protected final void onTrackChanged(String url) {

    }

    @Override
    public IBinder onBind(Intent intent) {

        return new ServiceBinder<>(this);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {

        setPlaybackState(PlaybackState.Playing);

        // For a track titled Foo, the text reads "Foo (" followed by the playing string and ")".
        setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
    }

    @Override
    protected final void onTrackStart() {

    }

    @Override
    protected final void onTrackEnd() {

    }

    @Override
    protected final void onTrackReset() {

    }

    @Override
    protected final void onTrackRelease() {

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action;
        // A null intent, or one without an action, is ignored, and unknown actions fall through
        // without effect; URL, PAUSE_IF_PLAYING and PLAY_IF_PAUSED have no getter, so callers must
        // spell those strings themselves.
        if (intent != null && (action = intent.getAction()) != null) {

            if ("com.evnelia.moba.ml.yuassana.soundboard.action.PLAY".equals(action)) {

                startPlayback(intent);
            } else if ("com.evnelia.moba.ml.yuassana.soundboard.action.PAUSE".equals(action)) {

                pausePlayback(true);
            } else if ("com.evnelia.moba.ml.yuassana.soundboard.action.SKIP".equals(action)) {

                skipTrack();
            } else if ("com.evnelia.moba.ml.yuassana.soundboard.action.STOP".equals(action)) {

                stopPlayback();
            } else if ("com.evnelia.moba.ml.yuassana.soundboard.action.REWIND".equals(action)) {

                rewindTrack();
            } else if ("com.evnelia.moba.ml.yuassana.soundboard.action.URL".equals(action)) {

                startUrlPlayback(intent);
            } else if ("com.evnelia.moba.ml.yuassana.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {

                pauseIfPlaying();
            } else if ("com.evnelia.moba.ml.yuassana.soundboard.action.PLAY_IF_PAUSED".equals(action)) {

                playIfPaused(intent);
            }
        }

        // START_NOT_STICKY tells the system not to recreate the service after it is killed unless
        // start intents are pending.
        return START_NOT_STICKY;
    }

}
