/*
 * Run as a Runnable after a failure, it closes the owner's dialog 3 and shows a long toast saying
 * track info couldn't be loaded.
 */
package com.evnelia.moba.ml.yuassana;

import android.widget.Toast;

final class Audio325131UnableToGetTrackInfoRunnable implements Runnable {
    final Audio325131 owner;

    Audio325131UnableToGetTrackInfoRunnable(Audio325131 owner) {
       this.owner = owner;
    }

    @Override
    public final void run() {
       this.owner.removeDialog(3);
       Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
