package com.evnelia.moba.ml.yuassana;

import android.widget.Toast;

final class Audio318292Closure19
    implements Runnable {

    Audio318292Closure19(com.evnelia.moba.ml.yuassana.Audio318292 audio) {
        super();
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is dismissed before the message appears.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    final com.evnelia.moba.ml.yuassana.Audio318292 audio;
}
