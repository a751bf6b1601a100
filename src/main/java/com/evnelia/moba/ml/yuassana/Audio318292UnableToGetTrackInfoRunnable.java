/*
 * When run, removes dialog 3 from the Audio318292 activity and shows a long toast with the
 * unable_to_get_track_info message; no track-info field is changed.
 */
package com.evnelia.moba.ml.yuassana;

import android.widget.Toast;

final class Audio318292UnableToGetTrackInfoRunnable
    implements Runnable {

    Audio318292UnableToGetTrackInfoRunnable(com.evnelia.moba.ml.yuassana.Audio318292 audio) {
        super();
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Dialog 3 is dismissed before the message appears.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final com.evnelia.moba.ml.yuassana.Audio318292 audio;
}
