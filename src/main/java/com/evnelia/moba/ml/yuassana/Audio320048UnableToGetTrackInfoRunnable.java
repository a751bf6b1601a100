/*
 * Closes the Audio320048 dialog 3 and shows a long toast saying the track info could not be
 * obtained; no info field or pending state is touched.
 */
package com.evnelia.moba.ml.yuassana;

import android.widget.Toast;

final class Audio320048UnableToGetTrackInfoRunnable implements Runnable {
    final Audio320048 audio;

    Audio320048UnableToGetTrackInfoRunnable(Audio320048 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
