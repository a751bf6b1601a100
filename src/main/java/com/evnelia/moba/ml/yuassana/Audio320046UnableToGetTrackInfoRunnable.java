/*
 * Closes the owner's dialog 3 and shows a long toast saying the track info could not be obtained;
 * it leaves the info fields and pending state unchanged.
 */
package com.evnelia.moba.ml.yuassana;

import android.widget.Toast;

final class Audio320046UnableToGetTrackInfoRunnable implements Runnable {
    final Audio320046 owner;

    Audio320046UnableToGetTrackInfoRunnable(Audio320046 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
