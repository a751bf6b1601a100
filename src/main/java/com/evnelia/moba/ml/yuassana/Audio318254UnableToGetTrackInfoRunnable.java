/*
 * Closes dialog 3 and shows a long toast on the owner saying that the track info could not be
 * fetched.
 */
package com.evnelia.moba.ml.yuassana;

import android.widget.Toast;

final class Audio318254UnableToGetTrackInfoRunnable implements Runnable {
    final Audio318254 owner;

    Audio318254UnableToGetTrackInfoRunnable(Audio318254 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    }
}
