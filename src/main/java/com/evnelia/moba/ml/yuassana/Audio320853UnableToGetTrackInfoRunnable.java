/*
 * Runnable that closes dialog 3 on the given Audio320853 activity and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.evnelia.moba.ml.yuassana;

import android.widget.Toast;

final class Audio320853UnableToGetTrackInfoRunnable implements Runnable {
    final Audio320853 outer;

    Audio320853UnableToGetTrackInfoRunnable(Audio320853 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
