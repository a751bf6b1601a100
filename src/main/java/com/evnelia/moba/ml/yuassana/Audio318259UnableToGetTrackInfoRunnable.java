package com.evnelia.moba.ml.yuassana;

import android.widget.Toast;

final class Audio318259UnableToGetTrackInfoRunnable implements Runnable {
    final Audio318259 owner;

    Audio318259UnableToGetTrackInfoRunnable(Audio318259 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // The dialog is removed first so the message is not
        // hidden behind it.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
