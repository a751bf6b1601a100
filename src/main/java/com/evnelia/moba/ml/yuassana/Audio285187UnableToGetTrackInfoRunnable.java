/*
 * Closes dialog 3 on the owner and shows a long toast saying that the track info could not be
 * fetched.
 */
package com.evnelia.moba.ml.yuassana;

import android.widget.Toast;

final class Audio285187UnableToGetTrackInfoRunnable
    implements Runnable {

    final Audio285187 owner;

    Audio285187UnableToGetTrackInfoRunnable(Audio285187 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
