/*
 * Closes dialog 3 of the Audio324551 screen and shows a long toast with the
 * unable_to_get_track_info text.
 */
package com.evnelia.moba.ml.yuassana;

import android.widget.Toast;

final class Audio324551UnableToGetTrackInfoRunnable implements Runnable {
    final Audio324551 outer;

    Audio324551UnableToGetTrackInfoRunnable(Audio324551 activity) { outer = activity; }

    @Override
    public final void run() {
        outer.removeDialog(3);

        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
