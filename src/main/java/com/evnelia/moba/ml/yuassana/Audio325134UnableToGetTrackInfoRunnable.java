/*
 * Run as a Runnable after a failure, it closes the activity's dialog 3 and shows a long toast
 * saying track info couldn't be loaded.
 */
package com.evnelia.moba.ml.yuassana;

import android.widget.Toast;

final class Audio325134UnableToGetTrackInfoRunnable implements Runnable {
    final Audio325134 activity;

    Audio325134UnableToGetTrackInfoRunnable(Audio325134 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
