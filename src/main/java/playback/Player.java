package playback;

import android.media.MediaPlayer;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * Wraps a MediaPlayer for the playback services. It starts the track as soon as it is prepared and
 * then hands the event on to the service's listener, so a service that overrides onPrepared only
 * has to report the new state.
 */
public class Player implements MediaPlayer.OnPreparedListener {

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final MediaPlayer.OnPreparedListener preparedListener;
    /**
     * Volatile so a getter called from another thread sees the value that onPrepared or reset last
     * wrote.
     */
    private volatile boolean prepared;
    private boolean seekable;

    public Player(MediaPlayer.OnPreparedListener preparedListener, MediaPlayer.OnCompletionListener completionListener,
                  MediaPlayer.OnErrorListener errorListener) {

        this.preparedListener = preparedListener;
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(completionListener);
        mediaPlayer.setOnErrorListener(errorListener);
    }

    /**
     * Sets a file path or URL; a live stream (seekable false) has no position to seek to.
     */
    public void setDataSource(String path, boolean seekable) throws IOException {

        mediaPlayer.setDataSource(path);
        this.seekable = seekable;
    }

    /**
     * Sets a part of an open file, such as an asset inside the package.
     */
    public void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {

        mediaPlayer.setDataSource(fd, offset, length);
        // A part of a file always has a fixed length, so it can always be sought.
        seekable = true;
    }

    public void prepareAsync() {

        mediaPlayer.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {

        // Set before start and the listener, so a listener that asks for position or duration
        // already gets real values instead of -1.
        prepared = true;
        mp.start();
        preparedListener.onPrepared(mp);
    }

    public boolean isPrepared() {

        return prepared;
    }

    public boolean supports(PlayerAction action) {

        // Seeking needs both a prepared track and a source that can seek; a live stream never
        // passes.
        return action == PlayerAction.SEEK_TO && prepared && seekable;
    }

    public void start() {

        mediaPlayer.start();
    }

    public void pause() {

        mediaPlayer.pause();
    }

    public void seekTo(int ms) {

        mediaPlayer.seekTo(ms);
    }

    /**
     * Position in ms, -1 before the track is prepared.
     */
    public int getPosition() {

        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    /**
     * Duration in ms, -1 before the track is prepared or when it has none (a live stream).
     */
    public int getDuration() {

        return prepared ? mediaPlayer.getDuration() : -1;
    }

    public void reset() {

        // Cleared before the reset so getPosition and getDuration return -1 rather than asking a
        // player that holds no track.
        prepared = false;
        mediaPlayer.reset();
    }

    public void release() {

        prepared = false;
        // The MediaPlayer is final, so once it is released this wrapper cannot play again and a
        // new Player is needed.
        mediaPlayer.release();
    }
}
