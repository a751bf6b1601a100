/*
 * Removes dialog 3 from the owner and shows a long toast with the unable_to_get_track_info string,
 * leaving every track field unchanged.
 */
package com.evnelia.moba.ml.yuassana;

import android.widget.Toast;

final class Audio320069UnableToGetTrackInfoRunnable implements Runnable {
    final Audio320069 owner;

    Audio320069UnableToGetTrackInfoRunnable(Audio320069 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
