/*
 * Removes dialog 3 from the given Audio320050 activity and shows a long toast saying that the
 * track info could not be fetched.
 */
package com.evnelia.moba.ml.yuassana;

import android.widget.Toast;

final class Audio320050UnableToGetTrackInfoRunnable implements Runnable {
    final Audio320050 outer;

    Audio320050UnableToGetTrackInfoRunnable(Audio320050 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
