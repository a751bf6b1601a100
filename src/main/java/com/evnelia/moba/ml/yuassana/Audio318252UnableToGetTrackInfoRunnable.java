/*
 * Closes dialog 3 and shows a long toast on the owner saying that the track info could not be
 * fetched.
 */
package com.evnelia.moba.ml.yuassana;

import android.widget.Toast;

final class Audio318252UnableToGetTrackInfoRunnable implements Runnable {
    final Audio318252 owner;

    Audio318252UnableToGetTrackInfoRunnable(Audio318252 activity) {
        this.owner = activity;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
